#version 330

in vec2 corner;
in float intensity;
in float ringRadius;
flat in int component;

out vec4 fragColor;

void main() {
    float distance = length(corner);
    float shape;
    if (component >= 4 && component <= 6) {
        shape = ringRadius < 0.0 ? 0.0 : exp(-pow((distance - ringRadius) * 14.0, 2.0));
    } else if (component == 1) {
        shape = 1.0 - smoothstep(0.6, 1.0, distance);
    } else {
        shape = exp(-distance * distance * 4.0) * step(distance, 1.0);
    }
    float alpha = clamp(intensity * shape, 0.0, 1.0);
    if (alpha <= 0.001) {
        discard;
    }
    fragColor = vec4(vec3(0.75, 0.88, 1.0), alpha);
}
