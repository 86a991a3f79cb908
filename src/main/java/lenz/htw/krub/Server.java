/*
 * Parses the command-line options, creates a GameWorld and a GameRunner, and opens an OpenGL
 * window. Each frame draws the world twice, runs a post-process pass over the background and the
 * copied depth buffer, and overlays score bars, the remaining time, player names and the result.
 * Pressing space starts the runner on a daemon thread, so the window reads the world and the
 * runner's winner while the match runs. runOnceAndReturnTheWinner instead plays a match on the
 * caller's thread without a window.
 */
package lenz.htw.krub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import lenz.htw.krub.world.GameWorld;
import lenz.htw.krub.world.PlayerRenderer;
import lenz.htw.krub.world.WorldRenderer;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import unnamed.Font;
import unnamed.ShaderProgram;
import unnamed.Texture;

public class Server {
    /**
     * RGB triples indexed by owner: owner n uses entries 3n to 3n+2.
     */
    private final static float[] colors = new float[] { 1, 0, 0, 0, 1, 0, 0.35f, 0.4f, 1 };

    private static boolean rotating = true;

	public static void main(String[] rawArgs) {
		int width = 1800, height = 1000, duration = 60;
        long seed = new Random().nextLong();

        final ArrayList<String> args = new ArrayList<String>();
        args.addAll(Arrays.asList(rawArgs));

        // "stationary" may appear anywhere; it is removed before the rest are counted, so it never
        // shifts the numeric positions.
        final int stationaryParamIndex = args.indexOf("stationary");
        if(stationaryParamIndex>=0) {
            args.remove(stationaryParamIndex);
            rotating = false;
        }

        // One argument is the seed; two to four are width, height, then an optional duration and
        // seed. Any other count prints the usage and keeps the defaults.
        if(args.size()==1) {
            seed = Long.valueOf(args.get(0));
        } else if(args.size()>=2&&args.size()<=4) {
            width = Integer.valueOf(args.get(0));
            height = Integer.valueOf(args.get(1));
            if(args.size()>=3) {
                duration = Integer.valueOf(args.get(2));
                if(args.size()==4) {
                    seed = Long.valueOf(args.get(3));
                }
            }
        } else {
            System.out.println(
                    "Start with 2-4 integer parameters:\n" +
                    "\t[<window width> <window height> <play time in seconds>] <random seed> [stationary]\n" +
                    "\tdefaults: 1800 1000 60 random"
            );
        }


		System.out.println("Seed for this level: "+seed);
        final GameWorld world = new GameWorld(seed);

		currentGame = new GameRunner(duration, seed, world);
		final Thread sthread = new Thread(currentGame);
		// As a daemon, the game thread does not keep the JVM alive once the window loop ends.
		sthread.setDaemon(true);

		
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			Display.create();
		} catch(LWJGLException e) {
			throw new RuntimeException("Unable to intialize display", e);
		}
		
		Display.setTitle("KugelRund Und Bunt");

		ShaderProgram postProcess = new ShaderProgram("postProcess");
		GL20.glUseProgram(postProcess.getProgram());
		// The samplers are bound to texture units 0 and 1, which each frame binds to the
		// background and the copied depth texture.
		GL20.glUniform1i(GL20.glGetUniformLocation(postProcess.getProgram(), "bgSampler"), 0);
		GL20.glUniform1i(GL20.glGetUniformLocation(postProcess.getProgram(), "depthSampler"), 1);
		GL20.glUniform2f(GL20.glGetUniformLocation(postProcess.getProgram(), "screenDimensions"), width, height);
		GL20.glUseProgram(0);

		final int depthTexId = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexId);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

		Texture bg = new Texture("bg.jpg");
		final Font font = new Font("font");
		final WorldRenderer r = new WorldRenderer(world);
		final PlayerRenderer pr = new PlayerRenderer();

		GL11.glEnable(GL11.GL_CULL_FACE);
		
		
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glLineWidth(3f);
		
		float angle = 0;
		final float aspectRatio = (float)width / height;
		// adjust is the fractional part of the aspect ratio: at 1800x1000 the ratio 1.8 gives
		// adjust 0.8 and stretch 1.17. The main view shifts right by adjust and the rear view left
		// by 1.3 times it.
		final float adjust = aspectRatio>1 ? aspectRatio-(float)Math.floor(aspectRatio) : 0;
		final float stretch = 0.65f * aspectRatio;
		boolean readyToStart = true;
		
		System.out.println("Press <space> to start the game...");
		while (!Display.isCloseRequested()) {
			// readyToStart makes the thread start only once, however long space is held.
			if(readyToStart&&Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
				readyToStart = false;
				sthread.start();  //start game
			}
			
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			
			
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			// glOrtho multiplies onto the current matrix, so this relies on both matrices having
			// been reset to identity at the end of the previous frame.
			GL11.glOrtho(-stretch, stretch, -0.65f, 0.65f, 1f, 150f);
			GL11.glScalef(0.6f, 0.6f, 1f);

			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glTranslatef(adjust, 0, -2.1f);
			// The angle grows by 0.6 degrees each frame; the rear view reuses it without
			// incrementing, so both views turn together.
			if(rotating) GL11.glRotatef(angle+=0.6f, 1, 4f, 1f);

			GL11.glEnable(GL11.GL_DEPTH_TEST);
			r.draw();

			for(int owner=0;owner<3;owner++) {
				GL11.glColor3f(colors[3*owner], colors[3*owner+1], colors[3*owner+2]);
				for(int i=0;i<3;i++) {
					GL11.glPushMatrix();
					GL11.glTranslatef(world.positions[owner][i][0]*1.017f, world.positions[owner][i][1]*1.017f, world.positions[owner][i][2]*1.017f);
					pr.draw(i, world.velocities[owner][i]);
					GL11.glPopMatrix();
				}
			}

            //smaller rear view, turned by 180 degrees
            GL11.glLoadIdentity();
			// Only the modelview was reset, so the rear view keeps the main projection and applies
			// the shared rotation after the half turn.
			GL11.glTranslatef(-adjust*1.3f, 0.1f, -2.1f);
			GL11.glRotatef(180, 0, 1, 0);
			GL11.glRotatef(angle, 1, 4f, 1f);

            GL11.glScalef(0.7f, 0.7f, 0.7f);

          	r.draw();

			for(int owner=0;owner<3;owner++) {
				GL11.glColor3f(colors[3*owner], colors[3*owner+1], colors[3*owner+2]);
				for(int i=0;i<3;i++) {
					GL11.glPushMatrix();
					GL11.glTranslatef(world.positions[owner][i][0]*1.017f, world.positions[owner][i][1]*1.017f, world.positions[owner][i][2]*1.017f);
					pr.draw(i, world.velocities[owner][i]);
					GL11.glPopMatrix();
				}
			}
			
			
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexId);
			// Copied after both views are drawn, so the texture holds their combined depth. Unit 1
			// must be active here so the copy lands in the texture that depthSampler reads.
			GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT16, 0, 0, width, height, 0);

			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, bg.getTextureId());
			
			GL20.glUseProgram(postProcess.getProgram());

			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			
			// With identity matrices these corners span the whole viewport, so the post-process
			// shader covers the entire screen.
			GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2i(-1, -1);
				GL11.glVertex2i(1, -1);
				GL11.glVertex2i(1, 1);
				GL11.glVertex2i(-1, 1);
			GL11.glEnd();
			GL20.glUseProgram(0);
			
			int minCount = Math.min(Math.min(world.ownerCounts[0], world.ownerCounts[1]), world.ownerCounts[2]);
			// Bars scale relative to the lowest count: counts 10, 20 and 30 give minCount 10 and
			// countRange 21, so the bar ends lie at -0.45, about -0.21 and about 0.03.
			int countRange = Math.max(Math.max(world.ownerCounts[0], world.ownerCounts[1]), world.ownerCounts[2])-minCount+1; //+1 avoids division by 0
			for(int owner=0;owner<3;owner++) {
				GL11.glColor3f(colors[3 * owner], colors[3 * owner + 1], colors[3 * owner + 2]);
				float offset = -0.74f - owner * 0.12f;
				float barLength = (world.ownerCounts[owner]-minCount) * 0.5f / countRange - 0.45f;
				float thickness = 0.02f;
				
				float l1 = -0.98f;
				float l2 = barLength - thickness;

				GL11.glBegin(GL11.GL_LINE_STRIP);
					GL11.glVertex2f(l1, offset);
					// Interior vertices step by thickness and are shifted by up to half of it in
					// either direction, with new random values each frame.
					for(float i=l1+thickness;i<l2;i+=thickness) {
						GL11.glVertex2f(i, offset+(float)Math.random()*thickness-thickness/2);
					}
					GL11.glVertex2f(barLength, offset);
				GL11.glEnd();
			}
			
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadIdentity();
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			
			
			GL11.glEnable(GL11.GL_ALPHA_TEST);
			// The timer takes the colour of the owner with the strictly greatest count; any tie
			// for the top leaves it white.
			if(world.ownerCounts[0]>world.ownerCounts[1]&&world.ownerCounts[0]>world.ownerCounts[2])
				GL11.glColor3f(colors[0], colors[1], colors[2]);
			else if(world.ownerCounts[1]>world.ownerCounts[0]&&world.ownerCounts[1]>world.ownerCounts[2])
				GL11.glColor3f(colors[3], colors[4], colors[5]);
			else if(world.ownerCounts[2]>world.ownerCounts[0]&&world.ownerCounts[2]>world.ownerCounts[1])
				GL11.glColor3f(colors[6], colors[7], colors[8]);
			else
				GL11.glColor3f(1, 1, 1);
			// getRemainingTime returns milliseconds, shown here as whole seconds; before space is
			// pressed it shows the full duration.
			font.drawString(-0.98f, 0.69f, 0, 0.24f, String.valueOf(currentGame.getRemainingTime()/1000));

			for(int owner=0;owner<3;owner++) {
				GL11.glColor3f(colors[3*owner], colors[3*owner+1], colors[3*owner+2]);
				font.drawString(-0.98f, -0.73f-owner*0.12f, 0, 0.09f, currentGame.getPlayerName(owner)+": "+world.ownerCounts[owner]);
			}

			// winner stays 0 until the runner finishes, so the overlay appears only after the
			// match ends. winner is 1-based, hence the minus one below.
			if(currentGame.winner!=0) {
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glEnable(GL11.GL_BLEND);
				GL11.glColor4f(0, 0, 0, 0.5f);
				GL11.glBegin(GL11.GL_QUADS);
					GL11.glVertex3f(-1, 0.5f, -1);
					GL11.glVertex3f(-1, -0.5f, -1);
					GL11.glVertex3f(1, -0.5f, -1);
					GL11.glVertex3f(1, 0.5f, -1);
				GL11.glEnd();
				GL11.glDisable(GL11.GL_BLEND);
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				if(currentGame.winner>0) {
					final int w = currentGame.winner - 1;
					GL11.glColor3f(colors[3 * w], colors[3 * w + 1], colors[3 * w + 2]);
					
					font.drawCentered(-0.1f, 0.15f, -1, 0.22f, currentGame.getPlayerName(w));
					
					font.drawString(-0.1f, -0.3f, -1, 0.4f, "WINS!"); 

					font.drawCentered(0, -0.44f, 0, 0.1f, currentGame.getPlayerWinMessage(w));
				} else {
					GL11.glColor3f(1, 1, 1);
					font.drawCentered(0, -0.27f, -1f, 0.6f, "DRAW!");
				}
			}
			
			GL11.glDisable(GL11.GL_ALPHA_TEST);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			
			
			Display.update();
			Display.sync(30);
		}
	}

    /**
     * Set by main or runOnceAndReturnTheWinner; main's render loop reads it every frame.
     */
    private static GameRunner currentGame;

    public static int runOnceAndReturnTheWinner(int timeForCompleteMatch) {
        return runOnceAndReturnTheWinner(timeForCompleteMatch, new Random().nextLong());
    }
    
    /**
     * Runs the whole match on the calling thread with no window, blocking until the deadline
     * passes or no player is active. Returns 1 to 3 for a winner or -1 for a draw.
     */
    public static int runOnceAndReturnTheWinner(int timeForCompleteMatch, long rndSeed) {
        final GameWorld world = new GameWorld(rndSeed);
        currentGame = new GameRunner(timeForCompleteMatch, rndSeed, world);
        currentGame.run();
        return currentGame.winner;
    }

}
