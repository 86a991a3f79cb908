#version 120
// a quad over the whole window, given in clip coordinates
void main() {
	gl_Position = gl_Vertex;
}
----- fragment
#version 120
uniform sampler2D bgSampler;
uniform sampler2D depthSampler;
uniform vec2 screenDimensions;

void main() {
	vec2 uv = gl_FragCoord.xy / screenDimensions;
	// leave the scene where anything was drawn; the background where the depth is still cleared
	if (texture2D(depthSampler, uv).r < 1.0) discard;
	gl_FragColor = texture2D(bgSampler, uv);
}
