#version 330

in vec2 curtain;
in vec4 auroraColor;
in float corona;

out vec4 fragColor;

void main() {
    float vertical = smoothstep(0.0, 0.12, curtain.y) * (1.0 - smoothstep(0.55 + 0.3 * corona, 1.0, curtain.y));
    float edges = smoothstep(0.0, 0.08, curtain.x) * (1.0 - smoothstep(0.92, 1.0, curtain.x));
    float alpha = clamp(auroraColor.a * vertical * edges, 0.0, 1.0);
    if (alpha <= 0.001) {
        discard;
    }
    fragColor = vec4(auroraColor.rgb, alpha);
}
