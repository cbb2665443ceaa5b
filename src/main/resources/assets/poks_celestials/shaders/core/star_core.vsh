#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: corner on the star sphere (radius 100, star frame). UV0: corner -1..1.
// Color: tint times brightness; alpha: chromatic twinkle strength.
// Normal: twinkle phase and speed mapped to -1..1, class * 0.2 + twinkle strength * 2.
// ColorModulator: night factor, render seconds, star angle sine and cosine.
// ModelOffset: star, major-star and faint-star boosts.
// TextureMat diagonal: pollution, moon wash, weather visibility, horizon clarity.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out vec4 starColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    corner = UV0;

    float starClass = floor(Normal.z * 5.0 + 0.1);
    float twinkleStrength = max(Normal.z - starClass * 0.2, 0.0) * 0.5;
    float speed = mix(0.38, 1.25, Normal.y * 0.5 + 0.5);
    float wave = sin(ColorModulator.y * speed * 6.2831853 + (Normal.x + 1.0) * 3.1415927);
    vec3 chroma = vec3(1.0 + wave, 1.0, 1.0 - wave) * Color.a;

    float faint = 1.0 - starClass / 4.0;
    float boost = 1.0 + ModelOffset.x + (starClass >= 3.0 ? ModelOffset.y : 0.0) + (starClass <= 1.0 ? ModelOffset.z : 0.0);
    float altitude = (Position.y * ColorModulator.w - Position.z * ColorModulator.z) / 100.0;
    float horizon = smoothstep(-0.04 - TextureMat[3][3], 0.12, altitude);
    float sky = ColorModulator.x * TextureMat[2][2] * (1.0 - TextureMat[0][0] * mix(0.6, 1.0, faint))
        * (1.0 - TextureMat[1][1] * mix(0.25, 0.7, faint));
    starColor = vec4(Color.rgb * (1.0 + twinkleStrength * 8.0 * wave) + chroma * 0.1, clamp(sky * boost * horizon, 0.0, 1.0));
}
