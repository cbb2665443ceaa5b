#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: trail corner on the sky (star frame). UV0: fraction along the trail, side -1 or 1.
// Color: tint; alpha: brightness (0 for an empty slot).
// Normal: birth phase (birth mod 16 s, mapped to -1..1), duration - 1, class and depth packed.
// ColorModulator: night factor, render seconds, star angle sine and cosine.
// TextureMat diagonal: pollution, moon wash, weather visibility.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 trail;
out vec4 meteorColor;
out float progress;
out float heroic;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    trail = UV0;

    float birth = (Normal.x + 1.0) * 8.0;
    float duration = max(Normal.y + 1.0, 0.05);
    float age = mod(mod(ColorModulator.y, 16.0) - birth + 16.0, 16.0);
    progress = age / duration;
    float packed = (Normal.z + 1.0) * 0.5;
    heroic = floor(packed * 3.0 + 0.02) >= 2.0 ? 1.0 : 0.0;

    float altitude = (Position.y * ColorModulator.w - Position.z * ColorModulator.z) / length(Position);
    float sky = ColorModulator.x * TextureMat[2][2] * (1.0 - TextureMat[0][0] * 0.7) * (1.0 - TextureMat[1][1] * 0.4);
    meteorColor = vec4(Color.rgb, Color.a * sky * smoothstep(-0.02, 0.06, altitude));
}
