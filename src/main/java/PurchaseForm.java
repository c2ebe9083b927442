/*
 * Offers a series of in-game purchase prompts and stores what each one grants in a small
 * persistent record. Each public show method sets a mode and a text message, and puts the form
 * into state 1 with OK and cancel commands. The UI thread's commandAction only records which
 * command was pressed. A polling loop in run feeds that action into a state machine: state 1 waits
 * for a choice, state 2 waits for a started GameProgress to finish, and state 3 waits to close.
 * Results go into record 1 of the "dream2_qq" store through patchRecord and writeRecord, with one
 * fixed byte offset per feature, and the static flag readers read those same offsets back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PurchaseForm extends Form implements Runnable, CommandListener {
    private GameScreen parentScreen = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private StringItem messageItem = null;
    /**
     * Last command pressed (1 for OK, 2 for cancel, 0 for none). commandAction sets it from the UI
     * thread, and processPending reads it and resets it on the polling thread.
     */
    private int pendingAction = 0;
    /**
     * Position in the prompt flow: 1 waits for OK or cancel, 2 waits for the GameProgress to
     * finish, 3 shows a result with OK only. -1 means no prompt has been shown yet, and
     * processPending ignores it.
     */
    private int state = -1;
    /**
     * Bit index into the remind byte at offset 3 of the save record. Only showLevelCap sets it,
     * and it stays -1 otherwise, so remind updates keyed on it are skipped.
     */
    private int playerId = -1;
    private PlayerData player = null;
    /**
     * Controls the run loop. resetState sets it to true, and stopRunning clears it when the form
     * returns to the game.
     */
    public boolean running = true;
    /**
     * Selects both the price from getCostForMode and the reward and messages in checkProgress.
     * Each show method sets its own value from 1 to 9.
     */
    public int mode = 0;
    private SaveCode saveCode = null;
    /**
     * Created fresh on each OK in state 1. checkProgress polls its done and result fields.
     */
    GameProgress progress = null;
    /**
     * Only showSkillUpgrade and showHealPrompt set this and player, so modes 4 and 5 depend on one
     * of those calls having run first.
     */
    UnitDatabase unitDb = null;

    // Creates empty "dream2_qq" (8 bytes) and "QQ_RANK" (10 bytes) records when they are missing.
    static {
        // If the save record reads as null, either because the store is missing or because record
        // 1 cannot be read, it is recreated as eight zero bytes so that later patches have a full
        // layout.
        byte[] data = readSaveRecord();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (data == null) {
            try {
                for (int i = 0; i < 8; ++i) {
                    out.writeByte(0);
                }
                PurchaseForm.writeRecord("dream2_qq", bytes.toByteArray());
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
        // Clears any eight bytes left from the first branch, so "QQ_RANK" gets exactly ten zero
        // bytes rather than eighteen.
        bytes.reset();
        if (PurchaseForm.readRecord("QQ_RANK") == null) {
            try {
                for (int i = 0; i < 10; ++i) {
                    out.writeByte(0);
                }
                PurchaseForm.writeRecord("QQ_RANK", bytes.toByteArray());
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    public PurchaseForm(GameScreen parentScreen) {
        // Starts with an empty title, and the message item carries all visible text.
        super("");
        // Builds the commands and message item and registers the listener before any show method
        // can attach them.
        this.initCommands();
        this.parentScreen = parentScreen;
        this.saveCode = new SaveCode("011");
        // Leaves state at -1, so nothing happens until a show method sets state 1.
        this.resetState();
    }

    @Override
    public final void run() {
        try {
            // Polls every 300 ms. Button presses are handled here rather than in commandAction, so
            // record writes and the progress wait happen off the UI thread.
            while (this.running) {
                this.processPending();
                PurchaseForm.sleepFor(300L);
            }
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void sleepFor(long millis) {
        try {
            // Thread.sleep is static, so this pauses the thread that calls it, whichever thread
            // the reference holds.
            MrAn.gameThread.sleep(millis);
        }
        catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    private void stopRunning() {
        this.running = false;
    }

    private void processPending() {
        // The action is taken and cleared before it is dispatched, so each press is handled once.
        // In state 2 it is dropped, because checkProgress does not look at it.
        int action = this.pendingAction;
        this.pendingAction = 0;
        switch (this.state) {
            case 1: {
                // State 1: OK starts a purchase attempt and cancel leaves.
                this.handleAction(action);
                break;
            }
            case 2: {
                // State 2: waits for the progress object and then chooses the next state.
                this.checkProgress();
                break;
            }
            case 3: {
                // State 3: any press closes the form.
                this.handleResult(action);
                break;
            }
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // Only records the press. The polling thread acts on it within about 300 ms.
            this.pendingAction = 1;
        } else if (command == this.cancelCommand) {
            this.pendingAction = 2;
        }
    }

    private void initCommands() {
        this.okCommand = new Command("OK", Command.OK, 1);
        // A BACK-type command, so the device may map it to its back key.
        this.cancelCommand = new Command("H\u1ee7y b\u1ecf", Command.BACK, 1);
        this.messageItem = new StringItem("", "", Item.PLAIN);
        this.setCommandListener(this);
    }

    private void resetState() {
        this.running = true;
        // Clears mode but not state, and every caller sets both right after.
        this.mode = -1;
    }

    private void handleAction(int action) {
        switch (action) {
            case 1: {
                // The price comes from the current mode. For example, mode 9 with 150 stored
                // points asks for 400 - 150 = 250.
                this.progress = new GameProgress(this.saveCode, this.getCostForMode(this.mode));
                this.progress.start();
                this.state = 2;
                // Replaces the text while waiting. Form.deleteAll removes items but not commands,
                // so the commands stay attached, but presses in state 2 are ignored.
                this.messageItem.setText("Nightowl55...");
                this.showMessageOnly();
                // Gives the progress object one polling period before checkProgress first looks at
                // it.
                PurchaseForm.sleepFor(300L);
                break;
            }
            case 2: {
                this.stopRunning();
                this.exitToGame();
                break;
            }
        }
    }

    private void exitToGame() {
        // Cancelling a level prompt (mode 2) when byte 2 of the record is still false sets the
        // byte 4 flag and, for a known player, that player's remind bit.
        if (this.mode == 2 && !PurchaseForm.readFlag2()) {
            this.saveFlag(true);
            if (this.playerId != -1) {
                this.updateRemind(this.playerId);
            }
        }
        // Gives the screen back to the game, clears the game's open flag, and resumes its updater.
        // Callers stop the loop first, so no further polling touches this form.
        Display.getDisplay(GameMIDlet.instance).setCurrent(this.parentScreen);
        GameScreen.purchaseOpen = false;
        this.parentScreen.updater.resume();
    }

    private void handleResult(int action) {
        // Ignores polls that have no press, so the result stays on screen until the user acts.
        if (action != 0) {
            this.stopRunning();
            this.exitToGame();
        }
    }

    private int getCostForMode(int mode) {
        switch (mode) {
            case 1: {
                return 400;
            }
            case 4: 
            case 5: {
                return 100;
            }
            case 2: 
            case 3: 
            case 6: 
            case 7: 
            case 8: {
                return 200;
            }
            case 9: {
                // Charges only the amount still missing up to 400. For example, 200 stored points
                // gives 200, and the result can be zero or negative once points reach 400.
                return 400 - PurchaseForm.readPoints();
            }
        }
        // Any mode without a price, including -1, costs 0.
        return 0;
    }

    private void checkProgress() {
        // Returns until the progress object reports done, so the loop keeps polling in state 2.
        if (!this.progress.done) {
            return;
        }
        int amount = this.progress.result;
        // Rewards are applied only for a positive result, and the switch below then picks the
        // message and next state for both outcomes.
        if (amount > 0) {
            switch (this.mode) {
                case 1: 
                case 9: {
                    // Adds to the stored total. For example, 200 stored plus 200 returned saves
                    // 400, and savePoints keeps only the low 16 bits.
                    this.savePoints(amount + PurchaseForm.readPoints());
                    break;
                }
                case 2: {
                    this.markLevelUpdated();
                    // Clears the byte 4 flag that a cancelled level prompt may have set.
                    this.saveFlag(false);
                    break;
                }
                case 3: {
                    // Gold is a static field on PlayerData, so the bonus is shared game-wide and
                    // capped at 99999. For example, 97000 becomes 99999 rather than 102000.
                    PlayerData.gold += 5000;
                    if (PlayerData.gold >= 99999) {
                        PlayerData.gold = 99999;
                    }
                    break;
                }
                case 4: {
                    for (int i = 0; i < this.unitDb.units[0].length; ++i) {
                        // Only units in row 0 that exist and have hp above 0 are refilled, so
                        // defeated units stay at zero.
                        if (this.unitDb.units[0][i] == null || this.unitDb.units[0][i].hp <= 0) continue;
                        this.unitDb.units[0][i].hp = this.unitDb.units[0][i].maxHp;
                        this.unitDb.units[0][i].mp = this.unitDb.units[0][i].maxMp;
                    }
                    break;
                }
                case 5: {
                    this.unitDb.upgradeSkill(this.player, false);
                    break;
                }
                case 6: {
                    this.markFlag5();
                    break;
                }
                case 7: {
                    this.markFlag6();
                    break;
                }
                case 8: {
                    this.markFlag7();
                    break;
                }
            }
        }
        switch (this.mode) {
            case 1: 
            case 9: {
                int points;
                // Modes 1 and 9 succeed only once the stored points reach 400. Below that the form
                // goes back to state 1 so the user can pay again.
                if ((points = PurchaseForm.readPoints()) >= 400) {
                    this.messageItem.setText("Edit by Nightowl55");
                    break;
                }
                if (amount > 0) {
                    this.messageItem.setText("\u0110\u1ec3 truy c\u1eadp, nh\u00e2\u0301n OK m\u1ed9t l\u1ea7n n\u1eefa!");
                } else if (points == 200) {
                    this.messageItem.setText("Ta\u0309i d\u01b0\u0303 li\u00ea\u0323u th\u1ea5t b\u1ea1i, b\u1ea1n c\u00e2\u0300n 2 Ndt \u0111\u1ec3 k\u00edch ho\u1ea1t tro\u0300 ch\u01a1i, b\u1ea1n c\u1ea7n ph\u1ea3i g\u1eedi m\u1ed9t tin nh\u1eafn, 2 nh\u00e2n d\u00e2n t\u1ec7 / (kh\u00f4ng bao g\u1ed3m chi ph\u00ed truy\u1ec1n th\u00f4ng), ba\u0323n co\u0301 mu\u00f4\u0301n g\u1eedi kh\u00f4ng?");
                } else {
                    this.messageItem.setText("Ki\u0301ch hoa\u0323t tro\u0300 ch\u01a1i, b\u1ea1n c\u1ea7n 4 Ndt \u0111\u1ec3 k\u00edch ho\u1ea1t t\u1ea5t c\u1ea3 tro\u0300 ch\u01a1i, b\u1ea1n c\u1ea7n ph\u1ea3i g\u1eedi 2 tin nh\u1eafn, ba\u0323n co\u0301 mu\u00f4\u0301n g\u1eedi?");
                }
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 2: {
                if (amount > 0) {
                    this.saveFlag(false);
                    // A successful level purchase sets every remind bit at once through the value
                    // 999.
                    this.updateRemind(999);
                    this.messageItem.setText("Thay \u0111\u1ed5i \u0111a\u0303 c\u00f3 s\u1eb5n!");
                } else {
                    // On failure the byte 4 flag and the player's remind bit are set, as on cancel
                    // in exitToGame, and the prompt is offered again.
                    this.saveFlag(true);
                    if (this.playerId != -1) {
                        this.updateRemind(this.playerId);
                    }
                    this.messageItem.setText("Danh hi\u1ec7u g\u01b0\u0309i m\u1edf th\u1ea5t b\u1ea1i! B\u1ea1n ph\u1ea3i tr\u1ea3 2 nh\u00e2n d\u00e2n t\u1ec7 \u0111\u00ea\u0309 g\u1eedi m\u1ed9t tin nh\u1eafn, 2 nh\u00e2n d\u00e2n t\u1ec7 (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c) \u0111\u1ec3 th\u01b0\u0309 l\u1ea1i!");
                    this.state = 1;
                    this.showMessageWithButtons();
                    return;
                }
                break;
            }
            case 3: {
                if (amount > 0) {
                    this.messageItem.setText("\u0110\u00e3 nh\u1eadn!");
                    break;
                }
                this.messageItem.setText("Nh\u00e2\u0323n v\u00e0ng th\u1ea5t b\u1ea1i! B\u1ea1n ph\u1ea3i tr\u1ea3 2 Ndt \u0111\u00ea\u0309 co\u0301 5000 v\u00e0ng, g\u1eedi tin nh\u1eafn SMS, 2 Ndt / (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). Ba\u0323n co\u0301 mu\u00f4\u0301n g\u01b0\u0309i kh\u00f4ng?");
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 4: {
                if (amount > 0) {
                    this.messageItem.setText("Xong!");
                    break;
                }
                this.messageItem.setText("Mua h\u00e0ng kh\u00f4ng th\u00e0nh c\u00f4ng! B\u1ea1n ph\u1ea3i tr\u1ea3 1 nh\u00e2n d\u00e2n t\u1ec7, \u0111\u1ec3 th\u1ef1c hi\u1ec7n vi\u1ec7c kh\u00f4i ph\u1ee5c to\u00e0n b\u1ed9, g\u1eedi tin nh\u1eafn SMS, 1 nh\u00e2n d\u00e2n t\u1ec7 / (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). Cho d\u00f9 \u0111\u1ec3 l\u1eb7p l\u1ea1i?");
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 5: {
                if (amount > 0) {
                    this.messageItem.setText("Th\u00e0nh c\u00f4ng!");
                    break;
                }
                this.messageItem.setText("C\u1eadp nh\u1eadt l\u1ed7i! B\u1ea1n ph\u1ea3i tr\u1ea3 1 Ndt \u0111\u00ea\u0309 n\u00e2ng s\u01b0\u0309 du\u0323ng ch\u01b0\u0301c n\u0103ng n\u00e0y, g\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n, 1 Ndt / tin nh\u0103\u0301n (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). G\u01b0\u0309i la\u0323i?");
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 6: {
                if (amount > 0) {
                    this.messageItem.setText("Xong!");
                    break;
                }
                this.messageItem.setText("K\u00edch ho\u1ea1t kinh nghi\u1ec7m x2 kh\u00f4ng tha\u0300nh c\u00f4ng! B\u1ea1n ph\u1ea3i tr\u1ea3 2 Ndt \u0111\u1ec3 m\u1edf ch\u01b0\u0301c n\u0103ng kinh nghi\u1ec7m g\u1ea5p \u0111\u00f4i, g\u1eedi tin nh\u1eafn SMS, 2 nh\u00e2n d\u00e2n t\u1ec7 / (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). Ba\u0323n co\u0301 mu\u00f4\u0301n g\u01b0\u0309i?");
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 7: {
                if (amount > 0) {
                    this.messageItem.setText("Xong!");
                    break;
                }
                this.messageItem.setText("Kh\u00f4ng th\u1ec3 m\u1edf g\u1ea5p \u0111\u00f4i va\u0300ng! B\u1ea1n ph\u1ea3i tr\u1ea3 2 Ndt \u0111\u1ec3 m\u1edf hai l\u1ea7n c\u00e0ng nhi\u1ec1u ti\u1ec1n \u0111\u1ec3 g\u1eedi tin nh\u1eafn, 2 Ndt (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). G\u01b0\u0309i la\u0323i na\u0300o?");
                this.state = 1;
                this.showMessageWithButtons();
                return;
            }
            case 8: {
                if (amount > 0) {
                    this.messageItem.setText("Tro\u0300 ch\u01a1i \u0111a\u0303 \u0111\u01b0\u01a1\u0323c crack, gi\u01a1\u0300 ba\u0323n co\u0301 th\u00ea\u0309 s\u01b0\u0309 du\u0323ng ch\u01b0\u0301c n\u0103ng \"l\u01b0u nhanh\"...");
                } else {
                    this.messageItem.setText("K\u00edch ho\u1ea1t t\u00ednh n\u0103ng sao l\u01b0u th\u1ea5t b\u1ea1i! B\u1ea1n ph\u1ea3i tr\u1ea3 2 nh\u00e2n d\u00e2n t\u1ec7 \u0111\u1ec3 k\u00edch ho\u1ea1t l\u01b0u tr\u1eef, g\u1eedi tin nh\u1eafn SMS, 2 nh\u00e2n d\u00e2n t\u1ec7 / (tr\u1eeb c\u00e1c th\u00f4ng tin li\u00ean l\u1ea1c). Ba\u0323n co\u0301 mu\u00f4\u0301n g\u01b0\u0309i?");
                    this.state = 1;
                    this.showMessageWithButtons();
                    return;
                }
                break;
            }
            default: 
        }
        // Success paths, and any mode not listed, go to state 3 with only OK added. handleResult
        // then exits on any press.
        this.state = 3;
        this.showMessageWithOk();
    }

    private static int readPoints() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return 0;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            short points;
            // Bytes 0 and 1 of the save record, read as a signed big-endian short. It returns 0
            // when the record is missing or shorter than two bytes.
            return points = dataIn.readShort();
        }
        catch (Exception err) {
            err.printStackTrace();
            return 0;
        }
    }

    /**
     * Each show method below follows the same order: reset, set the text, set the mode, set state
     * 1, then attach the commands.
     */
    public final void showResumePrompt() {
        this.resetState();
        this.messageItem.setText("Tr\u00f2 ch\u01a1i \u0111\u01b0\u1ee3c b\u1ea3n \u0111\u1ecba ho\u00e1! \u0110\u1ec3 ti\u1ebfp t\u1ee5c, nh\u1ea5n OK!");
        this.mode = 1;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showFreeGames() {
        this.resetState();
        this.messageItem.setText("Nhi\u00ea\u0300u tr\u00f2 ch\u01a1i mi\u1ec5n ph\u00ed- M\u01a1\u0300i ba\u0323n truy c\u00e2\u0323p www.freegames.example");
        this.mode = 9;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showLevelCap(int playerId) {
        this.resetState();
        this.messageItem.setText("Nh\u00e2n v\u00e2\u0323t \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn c\u1ea5p \u0111\u1ed9 10! \u0110\u1ec3 thay \u0111\u1ed5i tr\u1ea1ng th\u00e1i c\u1ee7a n\u00f3 \u0111\u1ebfn m\u1ed9t m\u01b0\u0301c cao h\u01a1n, ha\u0303y \u00e2\u0301n OK!");
        this.mode = 2;
        this.state = 1;
        // The only prompt that records a player for the remind bit. showMaxLevelPrompt leaves
        // playerId as it was.
        this.playerId = playerId;
        this.showMessageWithButtons();
    }

    public final void showMaxLevelPrompt() {
        this.resetState();
        this.messageItem.setText("Nh\u00e2n v\u00e2\u0323t \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn c\u1ea5p \u0111\u1ed9 10! \u0110\u1ec3 thay \u0111\u1ed5i tr\u1ea1ng th\u00e1i c\u1ee7a n\u00f3 \u0111\u1ebfn m\u1ed9t m\u01b0\u0301c cao h\u01a1n, ha\u0303y \u00e2\u0301n OK!");
        this.mode = 2;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showGoldBonus() {
        this.resetState();
        this.messageItem.setText("Nh\u00e2\u0323n 5000 va\u0300ng (t\u01b0\u0300 Riverfox12) na\u0300o!");
        this.mode = 3;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showSaveGame() {
        this.resetState();
        this.messageItem.setText("\u0110\u1ec3 l\u01b0u tr\u00f2 ch\u01a1i, b\u1ea5m OK!");
        this.mode = 8;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showX2ExpPrompt() {
        this.resetState();
        this.messageItem.setText("Mua X2 kinh nghi\u00ea\u0323m (t\u01b0\u0300 Riverfox12) na\u0300o!");
        this.mode = 6;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showSkillUpgrade(PlayerData player, UnitDatabase unitDb) {
        this.resetState();
        this.player = player;
        this.unitDb = unitDb;
        this.messageItem.setText("N\u00e2ng cao tr\u00ecnh \u0111\u1ed9 k\u1ef9 n\u0103ng c\u1ee7a anh h\u00f9ng (nh\u01a1\u0300 Riverfox12) na\u0300o!");
        this.mode = 5;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showHealPrompt(PlayerData player, UnitDatabase unitDb) {
        this.resetState();
        this.player = player;
        this.unitDb = unitDb;
        this.messageItem.setText("H\u00f4\u0300i phu\u0323c toa\u0300n b\u00f4\u0323 Hp cho t\u00e2\u0301t ca\u0309 ca\u0301c nh\u00e2n v\u00e2\u0323t!");
        this.mode = 4;
        this.state = 1;
        this.showMessageWithButtons();
    }

    public final void showTournamentReward() {
        this.resetState();
        this.messageItem.setText("T\u0103ng ph\u1ea7n th\u01b0\u1edfng cho m\u1ed9t cu\u1ed9c \u0111\u1ea5u!");
        this.mode = 7;
        this.state = 1;
        this.showMessageWithButtons();
    }

    // Returns true when the save record exists and its points value is at least 400.
    public final boolean isBelowLimit() {
        ByteArrayInputStream input = null;
        DataInputStream dataIn = null;
        try {
            // Opens the store once only to test that it exists. The record is then read
            // separately.
            if (!PurchaseForm.storeExists()) {
                return false;
            }
            byte[] data;
            if ((data = PurchaseForm.readSaveRecord()) == null) {
                return false;
            }
            input = new ByteArrayInputStream(data);
            // The 400-point threshold here matches the success test for modes 1 and 9 in
            // checkProgress.
            if ((dataIn = new DataInputStream(input)).readShort() < 400) {
                return false;
            }
            return true;
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
            // Passing null makes closeStore return at once.
            PurchaseForm.closeStore(null);
        }
    }

    public static boolean isLevelOpen() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        short level = 0;
        try {
            // A read failure leaves level at 0, which the range test below treats as false.
            level = dataIn.readShort();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        // True only for a positive value below 400. For example, 0, 400 and -5 all give false, and
        // 250 gives true.
        if (level > 0 && level < 400) {
            return true;
        }
        return false;
    }

    public static boolean readFlag2() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            // Byte 2 is the flag that markLevelUpdated sets.
            dataIn.skip(2L);
            return dataIn.readBoolean();
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    public static boolean readFlag4() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            // Byte 4 is the flag that saveFlag writes.
            dataIn.skip(4L);
            return dataIn.readBoolean();
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    // Checks the per-player remind bit stored at byte 3 of the save record.
    public final boolean isBitClear() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            // A missing or unreadable record counts as clear.
            return true;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            dataIn.skip(3L);
            boolean clear;
            short bits;
            // readByte sign-extends, but the mask tests one bit. For example, playerId 2 tests
            // mask 4.
            clear = ((bits = (short)dataIn.readByte()) & 1 << this.playerId) == 0;
            return clear;
        }
        catch (Exception err) {
            err.printStackTrace();
            return true;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    public static boolean readFlag7() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            // Bytes 5, 6 and 7 are the flags set by markFlag5, markFlag6 and markFlag7, read by
            // readFlag5, readFlag6 and this method.
            dataIn.skip(7L);
            return dataIn.readBoolean();
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    public static boolean readFlag5() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            dataIn.skip(5L);
            return dataIn.readBoolean();
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    public static boolean readFlag6() {
        byte[] data;
        if ((data = PurchaseForm.readSaveRecord()) == null) {
            return false;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);
        try {
            dataIn.skip(6L);
            return dataIn.readBoolean();
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        finally {
            PurchaseForm.closeStream(input);
            PurchaseForm.closeStream(dataIn);
        }
    }

    private void showMessageWithButtons() {
        this.deleteAll();
        this.append(this.messageItem);
        // addCommand does nothing if a command is already on the form, so repeated prompts do not
        // add duplicates.
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
    }

    private void showMessageOnly() {
        this.deleteAll();
        this.append(this.messageItem);
    }

    private void showMessageWithOk() {
        this.deleteAll();
        this.append(this.messageItem);
        // Cancel is not removed here, so a cancel command added earlier can remain. In state 3 any
        // press exits.
        this.addCommand(this.okCommand);
    }

    private static byte[] readSaveRecord() {
        RecordStore store = null;
        try {
            byte[] record;
            // Opens without creating, so a missing store throws and the method returns null.
            // Record ID 1 holds the whole save.
            return record = (store = RecordStore.openRecordStore("dream2_qq", false)).getRecord(1);
        }
        catch (Exception err) {
            err.printStackTrace();
            return null;
        }
        finally {
            PurchaseForm.closeStore(store);
        }
    }

    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            byte[] record;
            // Same as readSaveRecord but for any store name. The static block uses it to check
            // "QQ_RANK".
            return record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        }
        catch (Exception err) {
            err.printStackTrace();
            return null;
        }
        finally {
            PurchaseForm.closeStore(store);
        }
    }

    private static void closeStream(InputStream input) {
        if (input == null) {
            return;
        }
        try {
            input.close();
        }
        catch (IOException err) {
            err.printStackTrace();
        }
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreNotOpenException err) {
            err.printStackTrace();
        }
        catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }

    private static boolean storeExists() {
        try {
            // The store is opened here and not closed by this method.
            RecordStore.openRecordStore("dream2_qq", false);
            return true;
        }
        catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    // Returns a copy of the save record (8 zero bytes if missing) with data written over it starting at offset.
    private static byte[] patchRecord(int offset, byte[] data) {
        // The record is read before the arguments are checked, and an invalid call returns null,
        // which writeRecord skips.
        byte[] current = PurchaseForm.readSaveRecord();
        if (offset < 0 || data == null) {
            return null;
        }
        if (current == null) {
            current = new byte[8];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int srcIndex = 0;
            // The output always matches the current record's length, so bytes past the end are
            // dropped. For example, offset 3 with one byte on the eight-byte record keeps bytes
            // 0–2 and 4–7 and replaces byte 3.
            for (int pos = 0; pos < current.length; ++pos) {
                if (pos < offset || pos >= offset + data.length) {
                    out.writeByte(current[pos]);
                    continue;
                }
                out.writeByte(data[srcIndex]);
                ++srcIndex;
            }
            return bytes.toByteArray();
        }
        catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        if (data == null) {
            return;
        }
        RecordStore store = null;
        try {
            // Creates the store when it is missing. The first addRecord in an empty store gets ID
            // 1, which every reader uses.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        finally {
            PurchaseForm.closeStore(store);
        }
    }

    private void savePoints(int points) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Writes two big-endian bytes at offset 0, the same layout that readPoints and
            // isBelowLimit read back.
            out.writeShort(points);
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(0, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void markLevelUpdated() {
        System.out.println("updateLevel!");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(true);
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(2, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Sets the player's remind bit at byte 3; 999 sets all bits.
    private void updateRemind(int playerId) {
        // Logs each remind update to standard output.
        System.out.println(new StringBuffer().append("updateLevelRemind playerId == ").append(playerId).toString());
        byte[] current = PurchaseForm.readSaveRecord();
        byte[] data = null;
        if (current == null) {
            return;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(current);
        DataInputStream dataIn = new DataInputStream(input);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (playerId == 999) {
                // writeByte keeps only the low eight bits, so this stores 0xFF with all eight
                // remind bits set.
                out.writeByte(0xFFFFFF);
            } else {
                if (playerId == -1) {
                    // Returns before anything is written, so an unknown player leaves the record
                    // unchanged.
                    return;
                }
                dataIn.skip(3L);
                // ORs the player's bit into the existing byte 3. For example, existing 0x01 and
                // playerId 2 give 0x05.
                out.writeByte(1 << playerId | dataIn.readByte());
            }
            data = bytes.toByteArray();
            // Only offset 3 is replaced. The points and other flags are copied from the record
            // read inside patchRecord.
            byte[] patched = PurchaseForm.patchRecord(3, data);
            System.out.println(new StringBuffer().append("remind data = ").append(data[0]).toString());
            PurchaseForm.writeRecord("dream2_qq", patched);
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void saveFlag(boolean value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(value);
            // Byte 4 is written false when a level purchase succeeds and true when it fails or is
            // cancelled.
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(4, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void markFlag7() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(true);
            // Sets byte 7 after a mode 8 purchase. readFlag7 reads it back.
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(7, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void markFlag5() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(true);
            // Sets byte 5 after a mode 6 purchase. readFlag5 reads it back.
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(5, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void markFlag6() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(true);
            // Sets byte 6 after a mode 7 purchase. readFlag6 reads it back.
            PurchaseForm.writeRecord("dream2_qq", PurchaseForm.patchRecord(6, bytes.toByteArray()));
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }
}
