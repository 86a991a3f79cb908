#version 120
// the ridges: interleaved face normal and position, shaded by the normal
varying float light;

void main() {
	light = 0.25 + 0.75 * abs(dot(normalize(gl_NormalMatrix * gl_Normal), normalize(vec3(0.3, 0.5, 1.0))));
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
#version 120
varying float light;

void main() {
	gl_FragColor = vec4(vec3(0.45, 0.4, 0.35) * light, 1.0);
}
