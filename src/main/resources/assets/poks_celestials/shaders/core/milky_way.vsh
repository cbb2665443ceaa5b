#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: band vertex on the sphere (radius 99, star frame). UV0: around the band, across it.
// ColorModulator: base visibility, night factor, star angle sine and cosine.
// ModelOffset: visibility boost, alpine texture blend, horizon clarity.
// TextureMat diagonal: pollution, moon wash, weather visibility.
in vec3 Position;
in vec2 UV0;

out vec2 texCoord;
out float alpineBlend;
out float visibility;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord = UV0;
    alpineBlend = ModelOffset.y;

    float altitude = (Position.y * ColorModulator.w - Position.z * ColorModulator.z) / 99.0;
    float horizon = smoothstep(-0.02 - ModelOffset.z, 0.2, altitude);
    float pollution = 1.0 - TextureMat[0][0];
    visibility = ColorModulator.x * ColorModulator.y * TextureMat[2][2] * pollution * pollution
        * (1.0 - TextureMat[1][1] * 0.8) * (1.0 + ModelOffset.x) * horizon;
}
