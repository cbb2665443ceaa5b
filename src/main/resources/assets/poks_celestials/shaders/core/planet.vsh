#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Position: orbital period in days, phase offset in turns, inclination in radians.
// UV0: corner -1..1. Color: tint times brightness; alpha: 1 for cores, halo strength for halos.
// Normal: quad size, ascending node in half-turns, phase lag -1..1.
// ColorModulator: night factor, orbital days, star angle sine and cosine.
// ModelOffset: forced visible (0 or 1), brightness scale, size scale.
// TextureMat diagonal: pollution, moon wash, weather visibility.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out vec4 planetColor;

void main() {
    float longitude = (ColorModulator.y / Position.x + Position.y) * 6.2831853;
    float node = Normal.y * 3.1415927;
    vec3 orbit = vec3(cos(longitude), 0.0, sin(longitude));
    orbit = vec3(orbit.x, -orbit.z * sin(Position.z), orbit.z * cos(Position.z));
    vec3 direction = vec3(orbit.x * cos(node) - orbit.z * sin(node), orbit.y, orbit.x * sin(node) + orbit.z * cos(node));

    vec3 right = normalize(abs(direction.y) > 0.92 ? cross(vec3(1.0, 0.0, 0.0), direction) : cross(vec3(0.0, 1.0, 0.0), direction));
    vec3 up = cross(direction, right);
    vec3 position = direction * 100.0 + (right * UV0.x + up * UV0.y) * Normal.x * ModelOffset.z;
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    corner = UV0;

    float altitude = direction.y * ColorModulator.w - direction.z * ColorModulator.z;
    float sky = ColorModulator.x * TextureMat[2][2] * (1.0 - TextureMat[0][0] * 0.5) * (1.0 - TextureMat[1][1] * 0.3)
        * smoothstep(-0.04, 0.08, altitude);
    float shimmer = 0.97 + 0.03 * sin(ColorModulator.y * 40.0 + Normal.z * 3.1415927);
    planetColor = vec4(Color.rgb, Color.a * clamp(max(sky, ModelOffset.x) * ModelOffset.y * shimmer, 0.0, 4.0));
}
