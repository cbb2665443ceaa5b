#version 330

in vec2 corner;
in vec4 starColor;

out vec4 fragColor;

void main() {
    float falloff = 1.0 - smoothstep(0.3, 1.0, length(corner));
    if (falloff <= 0.0) {
        discard;
    }
    fragColor = vec4(starColor.rgb, starColor.a * falloff);
}
