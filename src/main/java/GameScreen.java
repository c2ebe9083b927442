/*
 * Draws the party's gold and each hero's HP, MP and skill level, and turns each soft-key command
 * into a purchase offer. Building the screen starts the repaint loop on its own thread. Picking an
 * offer sets the static purchaseOpen flag, pauses that loop and loads the matching offer into the
 * shared PurchaseForm. It then makes sure a thread runs the form and shows the form. The form acts
 * on the same UnitDatabase and hero that the screen draws, so its changes show up on the next
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game screen: shows the party's state, and opens the purchase form with one command per offer.
public final class GameScreen extends Canvas implements CommandListener {
    /**
     * The position of each label is the offer number that showOffer switches on.
     */
    private static final String[] OFFER_LABELS = {"K\u00edch ho\u1ea1t", "Tr\u00f2 ch\u01a1i mi\u1ec5n ph\u00ed",
        "Gi\u1edbi h\u1ea1n c\u1ea5p \u0111\u1ed9", "C\u1ea5p \u0111\u1ed9 t\u1ed1i \u0111a", "Nh\u1eadn 5000 v\u00e0ng",
        "L\u01b0u nhanh", "Kinh nghi\u1ec7m x2", "N\u00e2ng k\u1ef9 n\u0103ng", "H\u1ed3i ph\u1ee5c",
        "Th\u01b0\u1edfng gi\u1ea3i \u0111\u1ea5u"};
    /**
     * The hero within the party units[0] that the level-cap, skill and heal offers act on.
     */
    private static final int PLAYER_INDEX = 0;
    public static boolean purchaseOpen = false;
    MrAn updater = null;
    private PurchaseForm purchaseForm = null;
    private Thread formThread = null;
    private UnitDatabase unitDb = null;
    private PlayerData player = null;
    private Command[] offerCommands = null;

    public GameScreen() {
        this.unitDb = new UnitDatabase();
        this.player = this.unitDb.units[0][PLAYER_INDEX];
        this.purchaseForm = new PurchaseForm(this);
        this.offerCommands = new Command[OFFER_LABELS.length];
        for (int i = 0; i < OFFER_LABELS.length; ++i) {
            // Priority i + 1 follows the label order, so the first label gets priority 1 and the
            // last gets priority 10.
            this.offerCommands[i] = new Command(OFFER_LABELS[i], Command.SCREEN, i + 1);
            this.addCommand(this.offerCommands[i]);
        }
        this.setCommandListener(this);
        this.updater = new MrAn(this);
        // The loop thread is kept in MrAn's static gameThread field.
        MrAn.gameThread = new Thread(this.updater);
        MrAn.gameThread.start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        int offer = 0;
        // This is a search by identity. If it runs off the end, the command is not one of the
        // offers, and the method ignores it.
        while (offer < this.offerCommands.length && this.offerCommands[offer] != command) {
            ++offer;
        }
        if (offer == this.offerCommands.length) {
            return;
        }
        // Two threads must not run the form at once: a stopped form's thread ends within one of its steps.
        if (this.formThread != null && !this.purchaseForm.running) {
            // A stopped form's thread may still be finishing a step. Joining it lets the isAlive
            // check below start a fresh thread rather than count on one that is ending.
            try {
                this.formThread.join();
            }
            catch (InterruptedException err) {
                err.printStackTrace();
            }
        }
        GameScreen.purchaseOpen = true;
        this.updater.pause();
        this.showOffer(offer);
        // A form thread that is still alive is reused, so the form is not run by two threads at
        // once.
        if (this.formThread == null || !this.formThread.isAlive()) {
            this.formThread = new Thread(this.purchaseForm);
            this.formThread.start();
        }
        // This needs GameMIDlet.instance, which the MIDlet's constructor sets before startApp
        // builds this screen.
        Display.getDisplay(GameMIDlet.instance).setCurrent(this.purchaseForm);
    }

    private void showOffer(int offer) {
        switch (offer) {
            case 0: {
                this.purchaseForm.showResumePrompt();
                break;
            }
            case 1: {
                this.purchaseForm.showFreeGames();
                break;
            }
            case 2: {
                this.purchaseForm.showLevelCap(PLAYER_INDEX);
                break;
            }
            case 3: {
                this.purchaseForm.showMaxLevelPrompt();
                break;
            }
            case 4: {
                this.purchaseForm.showGoldBonus();
                break;
            }
            case 5: {
                this.purchaseForm.showSaveGame();
                break;
            }
            case 6: {
                this.purchaseForm.showX2ExpPrompt();
                break;
            }
            case 7: {
                this.purchaseForm.showSkillUpgrade(this.player, this.unitDb);
                break;
            }
            case 8: {
                this.purchaseForm.showHealPrompt(this.player, this.unitDb);
                break;
            }
            case 9: {
                this.purchaseForm.showTournamentReward();
                break;
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lineHeight = g.getFont().getHeight();
        // Gold is static and shared by the party, so it is drawn once, above the hero lines.
        g.drawString("V\u00e0ng: " + PlayerData.gold, 2, 2, Graphics.TOP | Graphics.LEFT);
        PlayerData[] party = this.unitDb.units[0];
        for (int i = 0; i < party.length; ++i) {
            String line = new StringBuffer().append(i + 1).append(". HP").append(party[i].hp).append('/')
                .append(party[i].maxHp).append(" MP").append(party[i].mp).append('/').append(party[i].maxMp)
                .append(" KN").append(party[i].skillLevel).toString();
            // Each hero line sits one font height below the previous one. For example, with a
            // 12-pixel font the first hero is drawn at y = 2 + 1 * 12 = 14.
            g.drawString(line, 2, 2 + (i + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
