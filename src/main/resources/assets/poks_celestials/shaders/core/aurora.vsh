#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: curtain vertex around the camera. UV0: along the curtain, up the curtain.
// Color: warmth, accent, 1, opacity. Normal: wave phase, wave rate, (curtain + layer * 8) / 31 * 2 - 1.
// ColorModulator: activity, animation time, intensity, brightness.
// ModelOffset: heading sine and cosine, event seed.
// TextureMat: [0][0] pollution, [1][1] weather, [2][2] night, [3][3] curtain count,
// [1][0] progress, [2][0] corona (0 or 1), [3][0] global (1) or polar (0).
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 curtain;
out vec4 auroraColor;
out float corona;

void main() {
    float layer = floor((Normal.z + 1.0) * 15.5 / 8.0 + 0.01);
    float drift = sin(UV0.x * 9.0 + ColorModulator.y * (0.2 + 0.1 * Normal.y) + Normal.x * 3.1415927 + ModelOffset.z)
        * (1.5 + layer * 0.4) * ColorModulator.x;
    vec3 local = vec3(Position.x + drift, Position.y, Position.z);
    vec3 world = vec3(local.x * ModelOffset.y + local.z * ModelOffset.x, local.y, local.z * ModelOffset.y - local.x * ModelOffset.x);
    gl_Position = ProjMat * ModelViewMat * vec4(world, 1.0);
    curtain = UV0;
    corona = TextureMat[2][0];

    vec3 green = vec3(0.2, 1.0, 0.55);
    vec3 upper = mix(vec3(0.55, 0.3, 1.0), vec3(1.0, 0.25, 0.35), max(Color.r, TextureMat[3][0]));
    vec3 color = mix(green, upper, UV0.y * Color.g) * (0.8 + 0.1 * ColorModulator.z);
    float fadeWithProgress = 1.0 - 0.3 * TextureMat[1][0] * TextureMat[1][0];
    float sky = TextureMat[1][1] * TextureMat[2][2] * (1.0 - TextureMat[0][0] * 0.6);
    auroraColor = vec4(color, Color.a * ColorModulator.x * ColorModulator.w * sky * fadeWithProgress / max(TextureMat[3][3], 1.0) * 2.0);
}
