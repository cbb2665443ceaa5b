#version 330

in vec2 part;
in vec4 cometColor;
flat in int tag;

out vec4 fragColor;

void main() {
    float shape = tag <= 1 ? exp(-dot(part, part) * 3.0) * step(dot(part, part), 1.0) : 1.0 - abs(part.y);
    float alpha = clamp(cometColor.a * shape, 0.0, 1.0);
    if (alpha <= 0.001) {
        discard;
    }
    fragColor = vec4(cometColor.rgb, alpha);
}
