#version 330

in vec2 streak;
in vec4 meteorColor;
in float head;
in float fade;

out vec4 fragColor;

void main() {
    float body = step(streak.x, min(head, 1.0)) * smoothstep(head - 0.5, head, streak.x);
    float alpha = meteorColor.a * body * fade * (1.0 - abs(streak.y));
    if (alpha <= 0.001) {
        discard;
    }
    fragColor = vec4(meteorColor.rgb, alpha);
}
