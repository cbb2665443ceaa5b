#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// As star_core.vsh, for halo quads: Color alpha is the halo opacity.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out vec4 haloColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    corner = UV0;

    float starClass = floor(Normal.z * 5.0 + 0.1);
    float twinkleStrength = max(Normal.z - starClass * 0.2, 0.0) * 0.5;
    float speed = mix(0.38, 1.25, Normal.y * 0.5 + 0.5);
    float wave = sin(ColorModulator.y * speed * 6.2831853 + (Normal.x + 1.0) * 3.1415927);

    float boost = 1.0 + ModelOffset.x + ModelOffset.y;
    float altitude = (Position.y * ColorModulator.w - Position.z * ColorModulator.z) / 100.0;
    float horizon = smoothstep(-0.04 - TextureMat[3][3], 0.12, altitude);
    float sky = ColorModulator.x * TextureMat[2][2] * (1.0 - TextureMat[0][0]) * (1.0 - TextureMat[1][1] * 0.5);
    haloColor = vec4(Color.rgb, clamp(Color.a * (1.0 + twinkleStrength * 4.0 * wave) * sky * boost * horizon, 0.0, 1.0));
}
