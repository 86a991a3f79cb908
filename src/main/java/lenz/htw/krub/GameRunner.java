/*
 * Runs one timed match. The constructor starts a GameServer with the seed. run() then steps the
 * GameWorld for each active player on a fixed 20 ms schedule until the deadline passes or no
 * player is active, and finally picks the winner, prints the counts and disconnects every player.
 */
package lenz.htw.krub;

import lenz.htw.krub.net.GameServer;
import lenz.htw.krub.world.GameWorld;

public final class GameRunner implements Runnable {
	
	private final GameServer server;
	private final int durationSeconds;

	private long deadline;
	private GameWorld world; 

    /**
     * Stays 0 while the match runs. It is then set to the 1-based index of the player with the
     * strictly highest count, or to -1 for a draw. It is volatile so a rendering thread sees the
     * result.
     */
    public volatile int winner;
    
    public GameRunner(int durationSeconds, long seed, GameWorld world) {
        this.durationSeconds = durationSeconds;
        this.world = world;
        this.server = new GameServer();
        server.startServer(seed);
    }

    @Override
	public final void run() {
    	
    	server.startGameLoop(world);
    	
    	deadline = System.currentTimeMillis()+durationSeconds*1000;
		long t = System.currentTimeMillis();
		int countActivePlayers;
    	
		do{
			countActivePlayers = 3;
			for(int owner = 0;owner<3;owner++) {
				if(server.players[owner].active) {
					for(int i=0;i<3;i++) {
						world.advance(owner, i);
					}
					world.recomputeOwnership();
					long t1 = System.currentTimeMillis()-t;
					// Steps are scheduled 20 ms apart from the start time, so with three active
					// players a round takes about 60 ms; a late step skips the sleep to catch up.
					if(t1<20L) {
						try {
							Thread.sleep(20L-t1);
						} catch(InterruptedException e) {}
					}
					t+=20L; 
				} else {
					countActivePlayers--;
				}
			}
    	} while(countActivePlayers>0&&System.currentTimeMillis()<deadline);
    	
    	server.stopGameLoop();
    	
    	//game over
    	System.out.println("\nFinal result:");
    	int max = Integer.MIN_VALUE;
    	// A tie with the current maximum sets -1, but a later higher count overrides it: counts
    	// 5,5,3 give -1, while counts 5,5,7 give 3.
    	for(int i=0;i<3;i++) if(world.ownerCounts[i]>max) {
    		winner = i+1;
    		max = world.ownerCounts[i];
    	} else if(world.ownerCounts[i]==max) winner = -1;
    	
		for(int i=0;i<3;i++) {
    		System.out.println(getPlayerName(i)+": "+world.ownerCounts[i]+(world.ownerCounts[i]==max ? "  WINNER!" : ""));
    		server.disconnectPlayer(i);
    	}
    	
	}
	
	public final String getPlayerName(int player) {
		return server.players[player].name;
	}
    
	public final String getPlayerWinMessage(int player) {
		return server.players[player].winMessage;
	}
    
	public final int getRemainingTime() {
    	if(deadline==0) return durationSeconds*1000;
    	
    	final int r = (int)(deadline-System.currentTimeMillis()); 

		return r>0 ? r : 0;
    }
}
