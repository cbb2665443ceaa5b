#version 330

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

in vec2 texCoord;
in float alpineBlend;
in float visibility;

out vec4 fragColor;

void main() {
    vec4 band = mix(texture(Sampler0, texCoord), texture(Sampler1, texCoord), alpineBlend);
    fragColor = vec4(band.rgb, clamp(band.a * visibility, 0.0, 1.0));
}
