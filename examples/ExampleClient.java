import java.util.Random;

import lenz.htw.krub.net.NetworkClient;

/**
 * An example bot. Run it against the built classes:
 * java -cp target/classes examples/ExampleClient.java <server host> <name>
 */
public class ExampleClient {
    public static void main(String[] args) throws InterruptedException {
        final NetworkClient client = new NetworkClient(args[0], args[1], "Round and colourful!");
        final int me = client.getMyPlayerNumber();
        System.out.println(args[1] + " plays as player " + me);

        final Random random = new Random();
        while (client.isAlive()) {
            // bot 0 circles: a turn relative to its direction
            client.changeMoveDirection(0, 0.08f);
            // bot 1 heads somewhere else now and then: an absolute direction
            if (random.nextInt(40) == 0) {
                client.changeMoveDirection(1, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            }
            // bot 2 chases bot 0 of the next player
            final float[] target = client.getBotPosition((me + 1) % 3, 0);
            client.changeMoveDirection(2, target[0], target[1], target[2]);
            Thread.sleep(50);
        }
        System.out.println(args[1] + " scored " + client.getScore(me));
    }
}
