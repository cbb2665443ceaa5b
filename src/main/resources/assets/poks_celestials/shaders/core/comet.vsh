#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: x, y of the part's unit quad (tails run x 0..1 away from the head), z the part tag:
// 0 coma disc, 1 nucleus disc, 2-4 dust tail layers, 5 ion tail. UV0: same as x, y.
// Color: width, brightness and curve bias of the part; alpha 1.
// ColorModulator: lifecycle progress, night factor, brightness, comet class (0 common, 1 bright, 2 great).
// ModelOffset: 1, tail override (-1 off, 0 auto, 1 on), render seconds.
// TextureMat: columns 0-2 hold the direction, tail and side vectors with pollution, moon wash and
// weather visibility in their fourth rows; column 3 star angle sine, cosine, ion tail (0 or 1),
// morphology phase.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 part;
out vec4 cometColor;
flat out int tag;

void main() {
    vec3 direction = TextureMat[0].xyz;
    vec3 tail = TextureMat[1].xyz;
    vec3 side = TextureMat[2].xyz;
    tag = int(Position.z + 0.5);
    float cometClass = ColorModulator.w;
    float life = sin(clamp(ColorModulator.x, 0.0, 1.0) * 3.1415927);
    float tailOn = ModelOffset.y < -0.5 ? 0.0 : ModelOffset.y > 0.5 ? 1.0 : life;
    float tailLength = (7.0 + cometClass * 6.0) * tailOn;
    float wobble = sin(ModelOffset.z * 0.3 + TextureMat[3][3]) * 0.15;

    vec3 position = direction * 96.0;
    float strength = Color.g;
    if (tag <= 1) {
        float radius = (tag == 0 ? 0.9 : 0.25) * (1.0 + cometClass * 0.35);
        position += (side * Position.x + tail * Position.y) * radius;
        strength = tag == 0 ? 0.55 : 1.0;
    } else if (tag <= 4) {
        float along = Position.x * tailLength;
        float curve = (Color.b - 0.5 + wobble) * Position.x * Position.x * tailLength * 0.4;
        position += tail * along + side * (curve + Position.y * Color.r * (0.3 + Position.x * tailLength * 0.18));
        strength *= 1.0 - Position.x;
    } else {
        float along = Position.x * tailLength * 1.3;
        position += tail * along + side * Position.y * Color.r;
        strength *= TextureMat[3][2] * (1.0 - Position.x);
    }
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    part = UV0;

    float altitude = direction.y * TextureMat[3][1] - direction.z * TextureMat[3][0];
    float sky = ColorModulator.y * TextureMat[2][3] * (1.0 - TextureMat[0][3] * 0.7) * (1.0 - TextureMat[1][3] * 0.4)
        * smoothstep(-0.03, 0.08, altitude);
    vec3 color = tag == 5 ? vec3(0.45, 0.7, 1.0) : vec3(1.0, 0.96, 0.85);
    cometColor = vec4(color, strength * sky * ColorModulator.z * ModelOffset.x * (0.3 + 0.7 * life));
}
