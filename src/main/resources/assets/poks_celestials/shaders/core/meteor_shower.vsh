#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: streak corner in camera space. UV0: fraction along the streak, side -1 or 1.
// Color: red fade seconds / 4; green palette index (prismatic); blue 1 for prismatic; alpha brightness.
// Normal: birth phase (birth mod 16 s, mapped to -1..1), duration / 2 - 1, class and depth packed.
// ColorModulator: night factor, render seconds. TextureMat diagonal: pollution, moon wash, weather.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 streak;
out vec4 meteorColor;
out float head;
out float fade;

const vec3 PRISMATIC[7] = vec3[7](vec3(0.98, 0.22, 0.12), vec3(1.0, 0.46, 0.10), vec3(1.0, 0.76, 0.18),
    vec3(0.70, 0.96, 0.20), vec3(0.12, 0.90, 0.42), vec3(0.12, 0.82, 1.0), vec3(0.67, 0.34, 1.0));

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    streak = UV0;

    float birth = (Normal.x + 1.0) * 8.0;
    float duration = max((Normal.y + 1.0) * 2.0, 0.05);
    float fadeSeconds = Color.r * 4.0;
    float age = mod(mod(ColorModulator.y, 16.0) - birth + 16.0, 16.0);
    head = age / (duration + fadeSeconds);
    fade = 1.0 - smoothstep(duration, duration + fadeSeconds, age);
    float packed = (Normal.z + 1.0) * 0.5;
    float depth = clamp((packed - floor(packed * 3.0 + 0.02) / 3.0) / 0.28, 0.0, 1.0);

    vec3 tint = Color.b > 0.5 ? PRISMATIC[int(clamp(floor(Color.g * 8.0), 0.0, 6.0))] : vec3(1.0, 0.95, 0.86);
    float sky = ColorModulator.x * TextureMat[2][2] * (1.0 - TextureMat[0][0] * 0.7) * (1.0 - TextureMat[1][1] * 0.4);
    meteorColor = vec4(tint, Color.a * sky * mix(0.8, 1.0, depth));
}
