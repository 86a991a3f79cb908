#version 120
// the planet's surface: gl_Color holds the node's ownership weights of players 0, 1, 2
varying vec3 ownership;
varying float light;

void main() {
	ownership = gl_Color.rgb;
	light = 0.45 + 0.55 * max(dot(normalize(gl_NormalMatrix * gl_Vertex.xyz), vec3(0.0, 0.0, 1.0)), 0.0);
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
#version 120
varying vec3 ownership;
varying float light;

void main() {
	// the land shows its owner's colour (the highest weight above 0.05), else the bare surface
	float top = max(ownership.r, max(ownership.g, ownership.b));
	vec3 color = vec3(0.6, 0.55, 0.45);
	if (top > 0.05) {
		if (ownership.r == top) color = vec3(1.0, 0.0, 0.0);
		else if (ownership.g == top) color = vec3(0.0, 1.0, 0.0);
		else color = vec3(0.35, 0.4, 1.0);
	}
	gl_FragColor = vec4(color * light, 1.0);
}
