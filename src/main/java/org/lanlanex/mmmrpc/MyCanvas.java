package org.lanlanex.mmmrpc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that records which direction or fire key is held. paint only fills the whole
 * canvas with green.
 */
public class MyCanvas extends Canvas implements Runnable {

    /* Key flags */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed = false;

    /* Update coordinates */
    private int startx;
    private int starty;
    private int stopx;
    private int stopy;

    public MyCanvas() {

        /* Initialise flags */
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;


        /* Initialise stopx & stopy coordinates */
        stopy = 0;
        stopx = 0;

        starty = 0;
        startx = 0;

        // Full-screen mode gives paint the whole display to fill.
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        /* This method is invoked on each screen update */

        /* Clear previous drawings */
        g.setColor(0, 255, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Keypad 2/8/4/6/5 and the matching game actions set the same flag. Only the first matching
     * branch applies, so one key sets at most one flag.
     */
    public void keyPressed(int key) {
        /* This method is invoked when player
         * press buttons on keypad.
         */

        if ((key == KEY_NUM2) || (getGameAction(key) == UP)) {
            upPressed = true; //up
        } else if ((key == KEY_NUM8) || (getGameAction(key) == DOWN)) {
            downPressed = true; //down
        } else if ((key == KEY_NUM4) || (getGameAction(key) == LEFT)) {
            leftPressed = true; // left
        } else if ((key == KEY_NUM6) || (getGameAction(key) == RIGHT)) {
            rightPressed = true; // right
        } else if ((key == KEY_NUM5) || (getGameAction(key) == FIRE)) {
            firePressed = true; // fire
        }
    }

    /**
     * Mirrors keyPressed, so a released key clears the same flag it set.
     */
    public void keyReleased(int key) {
        /* This method is invoked when player
         * release buttons on keypad.
         */

        if ((key == KEY_NUM2) || (getGameAction(key) == UP)) {
            upPressed = false; // up
        } else if ((key == KEY_NUM8) || (getGameAction(key) == DOWN)) {
            downPressed = false; //down
        } else if ((key == KEY_NUM4) || (getGameAction(key) == LEFT)) {
            leftPressed = false; // left
        } else if ((key == KEY_NUM6) || (getGameAction(key) == RIGHT)) {
            rightPressed = false; // right
        } else if ((key == KEY_NUM5) || (getGameAction(key) == FIRE)) {
            firePressed = false; // fire
        }
    }

    /**
     * Repaints every 100 ms. The loop has no exit and runs as long as its thread does.
     */
    public void run() {
        while (true) {
            // Update the screen
            repaint();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                }
        }
    }
}
