#version 330

in vec2 trail;
in vec4 meteorColor;
in float progress;
in float heroic;

out vec4 fragColor;

void main() {
    float head = min(progress, 1.0);
    float tail = mix(0.45, 0.65, heroic);
    float streak = step(trail.x, head) * smoothstep(head - tail, head, trail.x);
    float fade = 1.0 - smoothstep(1.0, 1.08, progress);
    float alpha = meteorColor.a * streak * fade * (1.0 - abs(trail.y));
    if (alpha <= 0.001) {
        discard;
    }
    fragColor = vec4(meteorColor.rgb, alpha);
}
