#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: unit quad corner, z the component: 0 glow, 1 core, 2 and 3 beams, 4-6 shock rings
// (ages 0-2), 7 pulse bloom. UV0: corner -1..1. Color and Normal are constant.
// ColorModulator: night factor, pulse envelope, brightness scale, size scale.
// ModelOffset: direction on the star sphere.
// TextureMat: [0] pollution, moon wash, weather, horizon clarity; [1] star angle sine, cosine,
// sky clarity; [2] shock ages 0-2 in seconds (-1 when absent).
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out float intensity;
out float ringRadius;
flat out int component;

void main() {
    component = int(Position.z + 0.5);
    float pulse = ColorModulator.y;
    float size = 0.35;
    float strength = 1.0;
    ringRadius = 0.0;
    if (component == 0) {
        size = 1.6;
        strength = 0.25 + 0.35 * pulse;
    } else if (component == 1) {
        size = 0.3 + 0.15 * pulse;
        strength = 0.6 + 0.4 * pulse;
    } else if (component <= 3) {
        size = 2.4 * pulse;
        strength = pulse;
    } else if (component <= 6) {
        float age = TextureMat[2][component - 4];
        size = 3.0;
        ringRadius = age < 0.0 ? -1.0 : min(age * 0.8, 1.0);
        strength = age < 0.0 ? 0.0 : 0.5 * (1.0 - ringRadius);
    } else {
        size = 4.0 * pulse;
        strength = 0.3 * pulse;
    }

    vec3 direction = normalize(ModelOffset);
    vec3 right = normalize(abs(direction.y) > 0.92 ? cross(vec3(1.0, 0.0, 0.0), direction) : cross(vec3(0.0, 1.0, 0.0), direction));
    vec3 up = cross(direction, right);
    vec2 offset = component == 2 ? UV0 * vec2(1.0, 0.06) : component == 3 ? UV0 * vec2(0.06, 1.0) : UV0;
    vec3 position = direction * 100.0 + (right * offset.x + up * offset.y) * size * ColorModulator.w;
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    corner = UV0;

    float altitude = direction.y * TextureMat[1][1] - direction.z * TextureMat[1][0];
    float sky = ColorModulator.x * TextureMat[0][2] * (1.0 - TextureMat[0][0] * 0.6) * (1.0 - TextureMat[0][1] * 0.3)
        * smoothstep(-0.03 - TextureMat[0][3], 0.08, altitude) * TextureMat[1][2];
    intensity = strength * sky * ColorModulator.z * Color.a;
}
