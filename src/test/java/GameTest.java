/*
 * Runs the game in MicroEmulator with no window, once for the whole class, and drives it the way a
 * player would. Tests press soft-key commands by label through the screen's or form's own
 * listener, wait on the shared Display for screens and texts to change, then check the save record
 * and the static game state. The SMS connection class's static paid switch decides whether each
 * message send succeeds. Each test starts from an all-zero eight-byte save and no gold, and the
 * switch is set back to unpaid after the test. The game screen, its form and the party are shared
 * by every test, so a test that changes hero state must restore it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

// Starts the real game in MicroEmulator with no window and presses its soft keys.
public class GameTest {
    /**
     * The labels of the form's cancel command and of the first offer, exactly as the game shows
     * them.
     */
    private static final String CANCEL = "H\u1ee7y b\u1ecf";
    private static final String ACTIVATE = "K\u00edch ho\u1ea1t";
    private static GameScreen screen;
    /**
     * Both records are read right after start, before any test writes them, so a test can check
     * what the game created.
     */
    private static byte[] saveAtStart;
    private static byte[] rankAtStart;

    @BeforeClass
    public static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The memory option keeps record stores in memory, so a run starts with no saved records.
        // The system class loader means the tests see the same static fields as the game.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Waits until startApp has shown the game screen.
        waitFor(() -> GameMIDlet.instance != null && current() instanceof GameScreen);
        screen = (GameScreen) current();
        saveAtStart = PurchaseForm.readRecord("dream2_qq");
        rankAtStart = PurchaseForm.readRecord("QQ_RANK");
    }

    @Before
    public void resetState() {
        // Gives every test the same all-zero save record, whatever an earlier test paid for.
        PurchaseForm.writeRecord("dream2_qq", new byte[8]);
        PlayerData.gold = 0;
    }

    @After
    public void unpaid() {
        // After this, payments in the next test fail unless that test turns the switch on.
        Connection.paid = false;
    }

    private static Displayable current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The game changes screens and texts on its own threads, so this polls every 10 ms and
        // fails after about 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    private static Command command(Displayable displayable, String label) throws Exception {
        // getCommands is not public on Displayable, so reflection reads the added commands. The
        // first command whose label matches is the one used.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Iterable<?>) commands.invoke(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static void press(Displayable displayable, String label) throws Exception {
        ((CommandListener) displayable).commandAction(command(displayable, label), displayable);
    }

    private static String text(PurchaseForm form) {
        // The form's first item is a StringItem holding the offer text or the result text.
        return ((StringItem) form.get(0)).getText();
    }

    private static PurchaseForm open(String offer) throws Exception {
        press(screen, offer);
        waitFor(() -> current() instanceof PurchaseForm);
        return (PurchaseForm) current();
    }

    // Presses OK on the offer and returns the text that the payment's result brings.
    private static String ok(PurchaseForm form) throws Exception {
        // The form first shows a fixed waiting text, then replaces it with the result. Waiting for
        // the waiting text first stops the second wait from returning on the offer text before
        // payment has begun.
        String offer = text(form);
        press(form, "OK");
        waitFor(() -> text(form).equals("Nightowl55..."));
        waitFor(() -> !text(form).equals("Nightowl55..."));
        // The result must differ from the offer, so a form that never changed its text fails here.
        assertNotEquals(offer, text(form));
        return text(form);
    }

    private static void leave(PurchaseForm form, String label) throws Exception {
        press(form, label);
        // Leaving the form must bring the display back to the game screen.
        waitFor(() -> current() == screen);
    }

    private static String pay(String offer) throws Exception {
        PurchaseForm form = open(offer);
        String result = ok(form);
        // OK is pressed twice: once to accept the offer and once to dismiss its result.
        leave(form, "OK");
        return result;
    }

    private static int points() {
        byte[] save = PurchaseForm.readRecord("dream2_qq");
        // Points are the save's first two bytes, read as unsigned big-endian. For example, bytes
        // {1, 144} give 1 << 8 | 144 = 400.
        return (save[0] & 0xFF) << 8 | save[1] & 0xFF;
    }

    @Test
    public void startShowsTheGameScreenWithItsOffersAndMakesTheRecords() throws Exception {
        assertSame(screen, current());
        // command throws if a label is missing, so these calls check that the first and last
        // offers exist.
        command(screen, ACTIVATE);
        command(screen, "Th\u01b0\u1edfng gi\u1ea3i \u0111\u1ea5u");
        assertArrayEquals(new byte[8], saveAtStart);
        assertArrayEquals(new byte[10], rankAtStart);
    }

    @Test
    public void activateNeedsFourNdtAndUnlocksAtFourHundredPoints() throws Exception {
        PurchaseForm form = open(ACTIVATE);
        String failure = ok(form);
        // With the switch off the payment fails, and the failure text names what the offer costs.
        assertTrue(failure, failure.contains("4 Ndt"));
        leave(form, CANCEL);
        // The failed attempt must not have added any points.
        assertEquals(0, points());
        assertFalse(form.isBelowLimit());

        // With the switch on, activation must bring the points from 0 to 400.
        Connection.paid = true;
        assertEquals("Edit by Nightowl55", pay(ACTIVATE));
        assertEquals(400, points());
        assertTrue(form.isBelowLimit());
    }

    @Test
    public void freeGamesPayTheRestOfTheActivation() throws Exception {
        // Starts at 200 points, with byte 1 read unsigned, so the offer must add the remaining
        // 200.
        PurchaseForm.writeRecord("dream2_qq", new byte[] {0, (byte) 200, 0, 0, 0, 0, 0, 0});
        Connection.paid = true;
        pay("Tr\u00f2 ch\u01a1i mi\u1ec5n ph\u00ed");
        assertEquals(400, points());
    }

    @Test
    public void levelCapBoughtOrDeclined() throws Exception {
        Connection.paid = true;
        pay("Gi\u1edbi h\u1ea1n c\u1ea5p \u0111\u1ed9");
        assertTrue(PurchaseForm.readFlag2());
        // Buying also sets save byte 3 to 0xFF.
        assertEquals((byte) 0xFF, PurchaseForm.readRecord("dream2_qq")[3]);
        assertFalse(PurchaseForm.readFlag4());

        PurchaseForm.writeRecord("dream2_qq", new byte[8]);
        PurchaseForm form = open("Gi\u1edbi h\u1ea1n c\u1ea5p \u0111\u1ed9");
        // Declining, rather than paying, is what sets the other flag.
        leave(form, CANCEL);
        assertTrue(PurchaseForm.readFlag4());
        assertFalse(form.isBitClear());
        assertFalse(PurchaseForm.readFlag2());
    }

    @Test
    public void goldBonusAddsFiveThousandUpToTheCap() throws Exception {
        Connection.paid = true;
        pay("Nh\u1eadn 5000 v\u00e0ng");
        assertEquals(5000, PlayerData.gold);
        // 98000 + 5000 = 103000 is over the cap, so gold must stop at 99999.
        PlayerData.gold = 98000;
        pay("Nh\u1eadn 5000 v\u00e0ng");
        assertEquals(99999, PlayerData.gold);
    }

    @Test
    public void healRestoresLivingHeroesOnly() throws Exception {
        PurchaseForm form = open("H\u1ed3i ph\u1ee5c");
        PlayerData[] party = form.unitDb.units[0];
        // Hero 2 is hurt and drained and hero 3 is dead at 0 HP. Only the living hero may be
        // restored.
        party[1].hp = 10;
        party[1].mp = 0;
        party[2].hp = 0;
        Connection.paid = true;
        ok(form);
        leave(form, "OK");
        assertEquals(party[1].maxHp, party[1].hp);
        assertEquals(party[1].maxMp, party[1].mp);
        assertEquals(0, party[2].hp);
        // The party is shared with later tests, so the dead hero is revived by hand.
        party[2].hp = party[2].maxHp;
    }

    @Test
    public void skillUpgradeRaisesThePlayersSkillLevel() throws Exception {
        PurchaseForm form = open("N\u00e2ng k\u1ef9 n\u0103ng");
        PlayerData player = form.unitDb.units[0][0];
        int level = player.skillLevel;
        Connection.paid = true;
        ok(form);
        leave(form, "OK");
        assertEquals(level + 1, player.skillLevel);
    }

    @Test
    public void doubleExperienceDoubleGoldAndQuickSaveSetTheirFlags() throws Exception {
        Connection.paid = true;
        pay("Kinh nghi\u1ec7m x2");
        pay("Th\u01b0\u1edfng gi\u1ea3i \u0111\u1ea5u");
        pay("L\u01b0u nhanh");
        assertTrue(PurchaseForm.readFlag5());
        assertTrue(PurchaseForm.readFlag6());
        assertTrue(PurchaseForm.readFlag7());
    }

    @Test
    public void okAfterAResultGoesBackToTheRunningGame() throws Exception {
        Connection.paid = true;
        PurchaseForm form = open("Nh\u1eadn 5000 v\u00e0ng");
        // While the form is open, the flag is set and the repaint loop is paused.
        assertTrue(GameScreen.purchaseOpen);
        assertTrue(screen.updater.paused);
        ok(form);
        leave(form, "OK");
        assertFalse(GameScreen.purchaseOpen);
        assertFalse(screen.updater.paused);
    }

    @Test
    public void failedPaymentLeavesTheRecordAsItWas() throws Exception {
        // A save with 100 points and byte 6 set; a failed payment must leave every byte unchanged.
        byte[] save = {0, 100, 0, 0, 0, 0, 1, 0};
        PurchaseForm.writeRecord("dream2_qq", save);
        PurchaseForm form = open("Kinh nghi\u1ec7m x2");
        ok(form);
        leave(form, CANCEL);
        assertArrayEquals(save, PurchaseForm.readRecord("dream2_qq"));
    }

    @Test
    public void levelIsOpenOnlyBetweenOneAndThreeHundredNinetyNinePoints() {
        // 0 and 400 fall just outside the open range, and 1 and 399 fall just inside it.
        int[] points = {0, 1, 399, 400};
        boolean[] open = {false, true, true, false};
        for (int i = 0; i < points.length; ++i) {
            // For example, 399 is written as the bytes 1 and (byte) 143, since 256 + 143 = 399.
            PurchaseForm.writeRecord("dream2_qq", new byte[] {(byte) (points[i] >> 8), (byte) points[i], 0, 0, 0, 0, 0, 0});
            assertEquals("points " + points[i], open[i], PurchaseForm.isLevelOpen());
        }
    }

    @Test
    public void writeRecordThenReadRecordRoundTrips() {
        PurchaseForm.writeRecord("round_trip", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, PurchaseForm.readRecord("round_trip"));
        // The shorter second write replaces the whole record, so the read returns {4, 5} and not
        // {4, 5, 3}.
        PurchaseForm.writeRecord("round_trip", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, PurchaseForm.readRecord("round_trip"));
    }
}
