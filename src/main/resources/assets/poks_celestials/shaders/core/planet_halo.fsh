#version 330

in vec2 corner;
in vec4 planetColor;

out vec4 fragColor;

void main() {
    float distanceSquared = dot(corner, corner);
    if (distanceSquared >= 1.0) {
        discard;
    }
    fragColor = vec4(planetColor.rgb, min(planetColor.a * exp(-distanceSquared * 5.0), 1.0));
}
