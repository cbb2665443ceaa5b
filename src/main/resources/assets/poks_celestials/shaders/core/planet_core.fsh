#version 330

in vec2 corner;
in vec4 planetColor;

out vec4 fragColor;

void main() {
    float disc = 1.0 - smoothstep(0.75, 1.0, length(corner));
    if (disc <= 0.0) {
        discard;
    }
    fragColor = vec4(planetColor.rgb, min(planetColor.a * disc, 1.0));
}
