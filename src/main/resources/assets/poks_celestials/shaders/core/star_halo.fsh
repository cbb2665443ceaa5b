#version 330

in vec2 corner;
in vec4 haloColor;

out vec4 fragColor;

void main() {
    float distanceSquared = dot(corner, corner);
    if (distanceSquared >= 1.0) {
        discard;
    }
    fragColor = vec4(haloColor.rgb, haloColor.a * exp(-distanceSquared * 4.0));
}
