#version 120
// a bot: a small sphere in its player's colour, larger for each bot number, bright where it moves to
uniform float bot;
uniform vec3 moveDir;
varying vec3 color;

void main() {
	float ahead = dot(normalize(gl_Vertex.xyz), moveDir);
	color = ahead > 0.6 ? vec3(1.0) : gl_Color.rgb * (1.0 - 0.25 * bot);
	gl_Position = gl_ModelViewProjectionMatrix * vec4(gl_Vertex.xyz * (0.8 + 0.35 * bot), 1.0);
}
----- fragment
#version 120
varying vec3 color;

void main() {
	gl_FragColor = vec4(color, 1.0);
}
