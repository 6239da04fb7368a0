import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpeve extends MIDlet implements Runnable {
    private static boolean running;

    static int maxWaitMs = 60;

    protected static GameCanvas canvas;
    private static Display display;
    private static AppTHQpeve self;

    private static int fps;
    private static int[] levelData = new int[72];
    private static int currentTime;

    private static final int[] eventBuffer = new int[16];

    private static Layer[] layer = new Layer[1];

    private static boolean cursorMovable;
    private static boolean stopped;

    private static boolean[] isLayerActived = new boolean[3];
    private static int[] cursorRepeatCounter = { -1, -1, -1 };

    private static final int[] timerRadius = new int[191];
    private static int[] delayTimerQueue = new int[129];

    private static int decayCounter;
    private static int decaySpeed;

    private static int[] jumpTables;
    private static boolean screenActive;
    private static boolean inputLocked;
    private static byte[] spriteIds;
    private static byte[] tileIds;
    private static short[][] tileMaps;
    private static byte[][] obstacleData;
    private static int imgW;
    private static int imgH;
    private static int cellSumOriginal;
    private static long flagBits;
    private static byte[] stateTable;
    private static byte[] slotTable;
    private static byte[] labelTable;
    private static int lastClockTime;
    private static int stateTicks;
    private static byte[][] resourceData;

    private Timer timer;
    private GameTask gameTask;

    private static int difficultyIndex;
    private static int characterIndex;
    private static String[] texts;
    private static Image[] images;

    // 1 = running, 2 = paused
    private static volatile int gameState;
    private static boolean destroyed;
    private static final Clock clock;

    private static int counterSelector;
    private static int pendingSlot;
    private static int[] cellHandledQueue;
    private static int minValue;
    private static int endTime;

    private static boolean needsRepaint;
    private static boolean resetDisplay;
    private static boolean readyFlag;

    private static Screen currentScreen;
    private static int menuCount;
    private static int menuIndex;

    private static boolean hasSetLang;
    private static boolean hasSetEffect;
    private static boolean hasSetSound;
    private static boolean switchingState;

    // for each state, the state it was entered from
    private static int[] stateParents;

    static StringBuffer textBuffer;
    static final byte[] defaultData;
    static boolean optionEnabled;
    private static int[] rankThresholds;
    private static boolean[] unlockedFlags;
    private static int totalScore;
    private static String savedText;
    private static String statusText;
    private static String messageArgument;
    private static boolean alternateMessage;

    /**
     * Despite the name, this is true only while the game is paused (gameState 2).
     */
    private static boolean isGameActive()
    {
        if ( gameState == 2 )
        {
            return true;
        }
        return false;
    }

    /**
     * Input flags and the bitmap are cleared on every call, but the clock, timer, layer and
     * repaint are restored only when coming back from the paused state.
     */
    private static void resume( boolean repaint )
    {
        AppTHQpeve.flagBits = 0L;

        AppTHQpeve.clearBitmap();

        // GAME TASK
        if ( AppTHQpeve.gameState == 2 )
        {
            // GAME IS RUNNING
            AppTHQpeve.gameState = 1;

            // RESTORE CLOCK
            AppTHQpeve.clock.resume();

            // TIMER TASK RESUME
            AppTHQpeve self = AppTHQpeve.self;
            // A cancelled TimerTask cannot be scheduled again, so resuming always needs a fresh
            // GameTask. It runs after maxWaitMs and then every maxWaitMs (60 ms by default).
            self.gameTask = new GameTask();
            self.timer.schedule( self.gameTask, AppTHQpeve.maxWaitMs, AppTHQpeve.maxWaitMs );

            AppTHQpeve.stopped = false;

            // LAYER RESUME
            for ( int i = 0; i < 1; i++ )
            {
                if ( AppTHQpeve.layer[ 0 ] != null )
                    AppTHQpeve.layer[ 0 ].resume();
            }

            // CANVAS REPAINT
            AppTHQpeve.requestRepaint( true );
            AppTHQpeve.canvas.repaint();
        }
    }

    /**
     * Does nothing once destroyed or when not running, so calling it twice is harmless.
     */
    private static void pause()
    {
        if ( AppTHQpeve.destroyed )
            return;

        // PAUSE GAME IF IT'S RUNNING
        if ( AppTHQpeve.gameState == 1 )
        {
            // SUPRESS EVENT
            AppTHQpeve.gameState = 2;

            try
            {
                // The state flips to paused before this sleep and before anything is cleared. An
                // interrupted sleep is ignored, so the pause still completes.
                Thread.sleep( 500L );
            }
            catch ( Exception e )
            {
                // DO NOTHING
            }

            AppTHQpeve.flagBits = 0L;

            AppTHQpeve.clearBitmap();

            AppTHQpeve.stopped = true;

            // PAUSE ALL LAYER
            for ( int i = 0; i < 1; i++ )
                if ( AppTHQpeve.layer[ 0 ] != null )
                    AppTHQpeve.layer[ 0 ].pause( true );

            AppTHQpeve.requestRepaint( true );

            // DEACTIVE CLOCK
            AppTHQpeve.clock.pause();

            // Nulling the task here is what lets resume tell a stopped timer from a live one.
            if ( AppTHQpeve.self.gameTask != null )
            {
                AppTHQpeve.self.gameTask.cancel();

                AppTHQpeve.self.gameTask = null;
            }

            // REPAINT
            AppTHQpeve.canvas.repaint();
        }
    }

    static final int getElapsed()
    {
        return AppTHQpeve.clock.now();
    }

    /**
     * Returns the time spent in the current state, capped at its time limit. Example: minValue
     * 1000, endTime 4000, now 5200 gives min(4200, 3000) = 3000.
     */
    private static int getTimeLeft()
    {
        return min( AppTHQpeve.clock.now() - AppTHQpeve.minValue, AppTHQpeve.endTime - AppTHQpeve.minValue );
    }

    private static boolean triggerSlot( int slot )
    {
        int code;
        // -128 marks an empty slot
        if ( ( code = cellHandledQueue[ slot ] ) == -128 )
            return false;
        AppTHQpeve.activateSlot( code );
        return true;
    }

    static final void requestRepaint( boolean invalidate )
    {
        needsRepaint = true;
        // A full invalidate stays requested until it is consumed. A later call with false does not
        // clear it.
        resetDisplay = resetDisplay || invalidate;
    }

    static final boolean isReady()
    {
        // Ready when readyFlag is set or while paused.
        if ( !readyFlag && !AppTHQpeve.isGameActive() )
        {
            return false;
        }
        return true;
    }

    /**
     * stateParents forms a back chain, with 0 meaning no parent. Entering a state already on the
     * chain unwinds to it, back pops the current state, and any other entry links the target to
     * the state being left.
     */
    private static final void gotoState( int state, boolean back )
    {
        int previousState = counterSelector;

        if ( !back )
        {
            if ( stateParents[ state ] != 0 )
            {
                // target already on the chain: unlink everything above it
                int next;
                // Example: with stateParents[5]=3 and stateParents[3]=1, going from 5 to 3 clears
                // stateParents[5] and stops at 3, which keeps its parent 1.
                for ( int s = previousState; s != state && s != 0; s = next )
                {
                    next = stateParents[ s ];
                    stateParents[ s ] = 0;
                }
            }
            else
            {
                stateParents[ state ] = previousState;
            }
        }
        else
        {
            stateParents[ previousState ] = 0;
        }

        // Stays true for the whole transition so code called from here can tell it is mid-switch.
        switchingState = true;

        // leave the current state
        int layerSpec = readTableByte( 0, counterSelector, 0 );
        // The top byte of the leaving state's spec is emitted at most once per state, and skipped
        // if it was already sent while in it.
        if ( !hasSetLang )
        {
            emitByte( layerSpec >>> 24 );
            hasSetLang = true;
        }
        emitByte( layerSpec >> 8 & 0xFF );

        if ( currentScreen != null )
        {
            Screen.release();
        }
        currentScreen = null;

        menuCount = 0;
        menuIndex = 0;

        clearQueues();

        AppTHQpeve.lastClockTime = 0;
        stateTicks = 0;

        // enter the new state
        counterSelector = state;
        // Per-state "already sent" flags start clear for the entered state.
        hasSetLang = false;
        hasSetSound = false;
        hasSetEffect = false;

        // On entry, byte 2 of the new state's spec is emitted. On leaving, byte 1 is emitted.
        emitByte( readTableByte( 0, counterSelector, 0 ) >> 16 & 0xFF );

        int screenType;
        // Type 1 builds a labelled screen and type 2 is a menu. Other types set up neither.
        if ( ( screenType = readTableByte( 0, counterSelector, 2 ) & 0xFF ) == 1 )
        {
            Screen screen = getCurrentScreen();
            currentScreen = screen;

            // A label id of 0 selects the per-state text below. Any other id maps to string id +
            // 66.
            int labelId = readTableByte( 0, counterSelector, 2 ) >> 16 & 0xFF;
            String label;
            if ( labelId == 0 )
            {
                // has custom text
                switch ( counterSelector )
                {
                    case 3:
                        label = getString( 81 );
                        break;
                    case 15:
                        label = getString( 68 + difficultyIndex );
                        break;
                    case 17:
                        label = optionEnabled ? getString( 69 ) : getString( 70 );
                        break;
                    case 19:
                        label = helpPageText();
                        break;
                    case 21:
                        label = infoPageText();
                        break;
                    case 22:
                        label = infoPageText();
                        break;
                    case 26:
                        label = helpPageText();
                        break;
                    case 31:
                        label = getString( 67 );
                        break;
                    case 36:
                        label = optionsPageText();
                        break;
                    case 37:
                        label = optionsPageText();
                        break;
                    case 42:
                        label = statusPageText();
                        break;
                    case 43:
                        label = statusPageText();
                        break;
                    case 48:
                        label = getString( 96 );
                        break;
                    case 49:
                        label = getString( 96 );
                        break;
                    case 52:
                    {
                        resetTextBuffer( getString( 95 ) );
                        // Example: totalScore 1234 gives a shown score of 123.
                        int score = totalScore / 10;
                        replacePlaceholder( textBuffer, 0, String.valueOf( score ) );

                        // rank is the first threshold reached, 1-based
                        int rank = -1;
                        // The rank is the 1-based index of the first threshold the score reaches.
                        // If none is reached, rank stays -1 and no rank suffix is added.
                        for ( int k = 0; k < 10; k++ )
                        {
                            if ( score >= rankThresholds[ k ] )
                            {
                                rank = k + 1;
                                break;
                            }
                        }

                        if ( rank > 0 )
                        {
                            textBuffer.append( ' ' );
                            textBuffer.append( getString( 184 ) );
                            textBuffer.append( '.' );
                            // Placeholder 0 is used again here for the rank, after the score was
                            // already substituted into the same buffer.
                            replacePlaceholder( textBuffer, 0, String.valueOf( rank ) );
                        }
                        label = textBuffer.toString();
                        break;
                    }
                    case 53:
                        label = getString( 76 );
                        break;
                    case 54:
                        label = getString( 76 );
                        break;
                    case 62:
                    {
                        String version;
                        // getAppProperty returns null when the attribute is absent from the
                        // descriptor and manifest, hence the fallback text.
                        if ( ( version = AppTHQpeve.self.getAppProperty( "MIDlet-Version" ) ) == null )
                        {
                            version = "Not available";
                        }
                        String name;
                        if ( ( name = AppTHQpeve.self.getAppProperty( "MIDlet-Name" ) ) == null )
                        {
                            name = "Not available";
                        }
                        StringBuffer buffer = new StringBuffer( getString( 82 ) );
                        replacePlaceholder( buffer, 0, version );
                        replacePlaceholder( buffer, 1, name );
                        label = buffer.toString();
                        break;
                    }
                    case 70:
                        label = getString( 76 );
                        break;
                    case 72:
                        label = getString( 76 );
                        break;
                    case 78:
                        label = getString( 142 + characterIndex );
                        break;
                    case 87:
                        label = summaryText();
                        break;
                    case 92:
                        label = getString( 76 );
                        break;
                    case 99:
                        label = getString( 76 );
                        break;
                    case 101:
                        resetTextBuffer( null );
                        if ( alternateMessage )
                        {
                            textBuffer.append( getString( 189 ) );
                        }
                        else
                        {
                            textBuffer.append( getString( 188 ) );
                        }
                        replacePlaceholder( textBuffer, 0, messageArgument );
                        label = textBuffer.toString();
                        break;
                    default:
                        label = null;
                        break;
                }
            }
            else
            {
                label = getString( labelId + 66 );
            }

            screen.setLabel( label );
        }
        else if ( screenType == 2 )
        {
            menuCount = getCounterLimit();
            // A stored menu position past the end is clamped to the last entry and written back.
            if ( ( menuIndex = getCounter() ) >= menuCount )
                setCounter( menuIndex = menuCount - 1 );
        }

        refreshQueues();

        // minValue marks the entry time of this state. getTimeLeft and endTime are measured from
        // it.
        AppTHQpeve.clock.reset();
        minValue = AppTHQpeve.clock.now();

        // endTime is set only when slot 47 is valid. Otherwise it keeps its value from an earlier
        // state.
        if ( isValidSlot( getCellValue( 47 ) & 0xFF ) )
        {
            int timeLimit;
            // The unsigned shift keeps the limit non-negative. A limit of 0 means no time limit.
            if ( ( timeLimit = readTableByte( 0, counterSelector, 1 ) >>> 16 ) > 0 )
            {
                endTime = minValue + timeLimit;
            }
            else
            {
                endTime = Integer.MAX_VALUE;
            }
        }

        switchingState = false;
        // A full invalidate is requested only when the state actually changed.
        requestRepaint( previousState != state );
    }

    /**
     * Returns true for any non-empty slot, even if the activation itself fails.
     */
    private static final boolean prepareEvent( int slotId )
    {
        if ( cellHandledQueue[ slotId ] != -128 )
        {
            triggerSlot( slotId );
            clearBitmap();
            return true;
        }
        return false;
    }

    private static boolean triggerPending()
    {
        if ( pendingSlot != -1 )
        {
            return activateSlot( pendingSlot );
        }
        return false;
    }

    private static boolean activateSlot( int code )
    {
        // Cleared first, so a pending slot fires at most once even when activation fails.
        pendingSlot = -1;

        // Targeting the screen already shown advances it instead of re-entering the state.
        if ( currentScreen != null && currentScreen.getId() == code )
        {
            // SAME SCREEN
            currentScreen.advance();

            AppTHQpeve.updateFromItem();

            return true;
        }

        int previousState = counterSelector;

        int spec;
        if ( !AppTHQpeve.isValidSlot( ( spec = getCellValue( code ) ) & 0xFF ) )
        {
            return false;
        }

        AppTHQpeve.emitByte( spec >> 8 & 0xFF );

        // applyState runs only if the state is unchanged after the byte was emitted. Otherwise the
        // call reports false.
        if ( previousState == AppTHQpeve.counterSelector )
        {
            return AppTHQpeve.applyState( spec >> 16 );
        }

        return false;
    }
}
