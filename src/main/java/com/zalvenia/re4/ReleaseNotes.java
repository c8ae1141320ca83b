/*
 * Builds and shows a full-screen dialog that lists, for each release, what it added, what it fixed
 * and what known issues remain, taken from a fixed table of entries ordered newest first. When the
 * class loads, that table is cut down to the entries from the newest through the one whose version
 * is "1.0". The shorter list drives both the row of version chips and the marker that decides
 * whether the notes count as seen. Callers use showIfNew to open the dialog once per marker, or
 * showAll to open it every time; both construct a new instance whose constructor builds the whole
 * view tree and opens the newest entry. Tapping a chip calls showEntry, which moves the highlight
 * and rebuilds the body rows for that entry; nav, rows and rowsScroll are the state those calls
 * share.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Final, and its only constructor is private, so instances come only from showAll and the second
 * showIfNew. Each instance owns exactly one dialog plus the views that showEntry rewrites, and
 * nothing is reused between two openings.
 */
final class ReleaseNotes {

    /**
     * Holds one release. The three strings label the chip and the header, and the three arrays
     * feed the Added, Fixed and Known issues sections in that order.
     */
    private static final class Entry {
        /**
         * version is matched exactly against "1.0" when the table is cut, title goes into the seen
         * marker and the header line, and date shows under every chip except the first one and
         * next to the title in the header.
         */
        final String version, title, date;
        /**
         * Each array must be non-null, because group reads its length with no check. An empty
         * array makes group skip that whole section, heading included, so an entry with nothing
         * fixed shows no Fixed heading at all.
         */
        final String[] added, fixed, known;

        /**
         * Stores the caller's arrays as passed, without copying. Every entry in the table below is
         * built from fresh array literals, so no other code holds a reference to them.
         */
        Entry(String version, String title, String date,
              String[] added, String[] fixed, String[] known) {
            this.version = version;
            this.title = title;
            this.date = date;
            this.added = added;
            this.fixed = fixed;
            this.known = known;
        }
    }

    /** Terbaru di atas. */
    private static final Entry[] ALL = {
        new Entry("1.2", "Fixes from the 1.1 reports", "2026-11-23",
            new String[] {},
            new String[] {
                "Gamepads that worked in Check Gamepad but not in the game (clip-on USB pads such as the GameSir X3, pads that act as an Xbox controller) now move Leon.",
                "Mouse and keyboard: a click in the game captures the mouse again (only the pointer arrow moved).",
                "60 FPS Full holds a steady 30 while Leon holds the wooden Rifle or looks through the infrared scope: the rifle and his hand no longer shake or double, and the thermal picture no longer smears.",
                "Adreno 7xx phones (Snapdragon 7+ Gen 3, 8 Gen 3 and similar) on their own GPU driver: items in the attache case and the Keys/Treasures tab show again.",
                "Android 10: the clock and battery no longer stay over the game (1.1 still showed them on some phones).",
                "Phones with a 90 Hz screen switch it to 60 Hz while playing: 30 and 60 FPS no longer stutter there.",
                "Play As: the church scene where Ashley is freed no longer crashes when skipped (the scene shows Leon, as in Ada's fight with Krauser).",
                "Play As: cutscenes with many models (the castle, Ada's fight with Krauser) no longer crash: the Play As character's parts no longer overflow the scene's file table.",
                "Play As HUNK: the castle scene r209 no longer crashes when skipped (it shows Leon), and a scene that starts with the P.R.L. 412 in hand or with a part missing shows Leon instead of crashing.",
                "Play As HUNK: the rifle scope, binoculars and the look down at an enemy see from his eyes again (they looked from his hips).",
                "Play As Wesker: opening the attache case with the TMP in hand no longer goes black (he holds his Killer7 there instead).",
                "Play As Krauser: pressing X in a rifle scope no longer leaves the scope stuck on screen.",
                "Play As Ada: the TMP, Punisher, Blacktail, semi-auto rifle and Chicago Typewriter reload with her own move (they played a wrong move, with the camera close to her back).",
                "Play As Ada and Krauser: a Ganado's grabs use their own moves instead of Leon's.",
                "Mouse aim: the sight moves at the mouse's speed at once (the game's stick ramp-up made it feel heavy and late).",
                "Adreno 7xx phones on an older GPU driver (Poco F5) and PowerVR phones prepare the shaders one at a time, and so does any phone whose \"Preparing shaders\" stopped before: slower, no crash.",
                "Phones with an older PowerVR GPU (PowerVR Rogue, such as Helio G35/P35) keep their prepared shaders again: \"Loading shaders\" is long only at the first start.",
                "Keyboard Keys: the mouse buttons can be given to any action (Left, Right or Middle Click in the key prompt); a button given there leaves its usual role.",
                "Keyboard and mouse in Controller settings (F10): A, B, X and Y now do what their names say (they were swapped: the key set to B fired and the one set to A cancelled).",
                "Keyboard: R reloads (a new Reload action in Keyboard Keys; it holds R and presses B for you), and C readies the knife as well as L.",
                "Mouse: the wheel zooms the rifle scope and the binoculars.",
                "Settings > Mouse and Keyboard: Controller Settings (F10) opens the F10 bar from the pause menu, for players without an F10 key or who did not know it.",
                "Keyboard Keys saved in 1.1: the new Reload key stays off when R already does something else there.",
                "Item Stack 31,999 (Cheats) is off by default: it was on for everyone, and with it two of the same herb stack instead of mixing. Turn it on again in Cheats if you want it.",
                "Renderer OpenGL ES: the game no longer stays on \"Loading shaders 0 / ...\" forever; it starts at once and prepares the shaders while you play (the first minute or two can stutter a little).",
                "Castle: a crash when enemies are loaded (after the Verdugo fight on the way to the TNT, and at Ashley's rescue) is guarded against: an enemy file that was marked ready before it was set up is now set up first.",
                "Grey screen right after the start with V-Sync on (seen on Adreno 710 phones such as the moto g57 power): when the game clock has not moved after 3 seconds, the game stops waiting for the display for that session and goes on.",
                "60 FPS: less input delay with keyboard, mouse and controller. Each picture now goes to the screen as early in its refresh as a 30 FPS picture does, about 10 ms sooner than before.",
                "Infinite Health: the blade Plaga (Guadana) no longer kills you. Its slash only turned into the beheading when it took the last point of health, and health is now refilled right after every hit. The chainsaw and the neck grab stay instant deaths, as in the game.",
                "PowerVR: no more \"Preparing shaders\" wait at the start (it took up to 15 minutes on every start on BXM GPUs). Shaders now compile while you play, and each room's own shaders come first, so a new room may miss a few objects for a moment the first time.",
                "Dynamic Resolution also works in the title menu: on weaker GPUs (Mali-G52 and similar) at 2x it no longer drops to 15-20 FPS there.",
                "60 FPS has four choices: Off, Lite, Adaptive and Full. Adaptive is Full that drops back to a steady 30 where the phone cannot keep up (what Full did in 1.1, and a 1.1 Full becomes Adaptive); Full and Lite now stay at 60.",
            },
            new String[] {}),
        new Entry("1.1", "Smoother 30 and 60 FPS, fixes from the 1.0 reports",
            "2026-11-21",
            new String[] {
                "Even Frame Pacing (Settings > Performance, off by default): each picture stays on screen for the same time (30 FPS on 60 and 90 Hz screens, 60 FPS on 120 Hz), so walking and turning the camera no longer judder. Controls can feel a little slower with it.",
                "Aspect Ratio: 4:3 Full Screen stretches the original 4:3 picture to the whole screen.",
                "60 FPS Full steps down to a steady 30 by itself on a phone that cannot keep 60 in a heavy area, and tries 60 again later.",
                "Toggle Aim (Settings > Controls, off by default): press R once to aim and again to lower the weapon, no need to hold it (L for the knife too). The touch R or L button stays lit while it holds.",
                "Toggle Run: press B once and Leon keeps running (the B button stays lit).",
                "Mouse and keyboard: click the game to capture the mouse; right button aims, left fires, the mouse moves the sight while aiming and turns Leon otherwise.",
                "Keyboard Keys: change the key of each action (Settings > Controls > Mouse and Keyboard).",
                "Gamepad: Alternate Controls (LT aims, RT fires, right stick aims), Swap A/B and X/Y, Stick Dead Zone and Stick Range.",
                "Gamepad: Swap Sticks, Invert Camera Y, and Right Stick Axes for pads whose right stick does nothing or moves the wrong way.",
                "Check Gamepad tells you when a pad sends no analog sticks, and which Right Stick Axes to pick.",
                "Auto Save is off by default (Settings > Save Data) and never saves while Play As is on.",
                "Touch: tap the picture to answer a button prompt (Tap for QTE), Knife by Swipe, and Show Touch Controls Auto hides them while a gamepad is used.",
            },
            new String[] {
                "The main menu fills the screen with Fill Screen (Load, Options and Extras keep their own frame).",
                "Fixed a crash when opening the bottle cap collection.",
                "Android 10: the status bar no longer stays over the game.",
                "Infinite Ammo now also keeps Ada's bowgun arrows.",
                "Play As Ada: her face no longer disappears in Leon's QTEs (she keeps a calm face there).",
                "Play As Ada reloads with her own moves instead of Leon's crouch, and Ada and Krauser kick with their own moves.",
                "Play As Ada: the merchant sells the special weapons again.",
                "Play As Ada: Leon's handguns use their own sound again instead of the Punisher's.",
                "Steady Aim also stops the sniper scope's breathing sway, and shots go where the laser points.",
                "Faster scope, binoculars and merchant on Mali GPUs.",
                "Steadier frame rate on phones with two fast cores (Snapdragon 730G and similar): less CPU work each frame for sound, graphics and the game's math.",
                "Inventory backgrounds and items show correctly on PowerVR phones and with custom GPU drivers.",
                "Fixed a crash on Mali-G610 phones after the screen was switched off or the app was put away, and a black screen after it.",
                "Fixed flickering on Adreno 5xx phones with V-Sync off, and a grey screen on phones whose display sends no vsync (moto g67).",
                "Adreno 610: if the GPU stops in the village, the next start also turns on Dynamic Resolution.",
                "PowerVR phones no longer close at every start after the first run (their shader cache is no longer kept).",
                "Play As: the El Gigante fight no longer restarts its area.",
                "The infrared scope shows enemies and their heat again (it was a flat purple).",
                "Fixed a crash when opening the case as Ada in Play As.",
                "Play As: fixed a crash as Krauser holding the Striker or another of Leon's weapons when an area starts (Verdugo's sewers).",
                "The Mercenaries: Krauser keeps his bow and arrows (Play As took them out of the case).",
                "Dynamic Resolution no longer drops to 50% on one heavy second; it needs two in a row.",
                "Gamepad Buttons names what each button does in RE4 (it showed another game's actions).",
                "Unlock All also unlocks the Professional clear reward (the merchant sells the P.R.L. 412 in a cleared game's next round) and the Wii's other clear rewards.",
                "16:9 no longer squashes the picture flat: the game's top and bottom bars are cropped, so only the sides keep bars.",
                "Auto QTE now answers every quick-time prompt: the castle's pillar run (L, R, L + R), B and Y prompts, and shaking off a grab (A with the stick). It no longer presses buttons in the pause menu.",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "The merchant after the chainsaw sisters is heavy on some Mali phones.",
                "Going back from the main menu to the title movie can freeze on some phones.",
                "Adreno 5xx phones on Android 10 are not supported: their Vulkan driver stops the game on its first screens.",
                "Play As is experimental: grabs still use Leon's moves, some cutscenes show Leon's model, the camera comes close to Ada while she reloads, and Play As stays off in Separate Ways.",
            }),
        new Entry("1.0", "The first release", "2026-11-20",
            new String[] {
                "The main game and Separate Ways play with sound, saving and loading. The game's code is recompiled ahead of time: nothing is emulated on the phone.",
                "60 FPS: Off, Lite (light on the GPU) or Full. The game keeps its own 30 fps timing, so Ashley, events and doors behave as on the Wii.",
                "Runs on most phones: Low-End and Ultra Low presets, Display and Render Resolution, Dynamic Resolution, Frameskip, Draw Distance, and switches for effects, screen filters, shadows and fog.",
                "Shaders are prepared before play, also from the testers' shader caches, so new areas stutter less.",
                "Picture: Fill Screen without black bars, Camera Distance, Render Resolution up to 4×, Crosshair and Laser Color.",
                "Touch controls in the Classic Controller layout, aiming with the laser, with a layout editor that moves, resizes or hides each control. The touch camera stays behind Leon (Locked) or works as the game's own.",
                "Aim Sensitivity apart from Camera Sensitivity, Auto Run (push the stick forward to run), gyro aim, and scope and binocular zoom on the D-pad.",
                "Gamepads with remappable buttons; Check Gamepad shows each button press.",
                "Cheats: Infinite Ammo, Item Stack, Largest Attache Case, One-Shot Kills, Auto Aim, Steady Aim, Auto QTE and Special Weapons.",
                "Play As (experimental): Ada, HUNK, Krauser or Wesker in Leon's story, in cutscenes and radio calls too, with their own finishers. Replay Cutscene shows the last cutscene again.",
                "Speedrun Mode: the game's play time (IGT), real time (RTA) and chapter splits on screen.",
                "Minimap, auto save of each room, and a copy of your save in RE4Wii/Saves/Auto that comes back by itself after a reinstall.",
                "Settings in the game's own menu, Share Log for bug reports, custom GPU drivers (Turnip for Adreno, malisx2 for Mali), English and Indonesian.",
                "Coming from the Beta: Settings > Save Data > Import, and pick RE4Wii-Beta/Saves/Auto/latest.zip.",
            },
            new String[] {
                "Crashes and freezes from the testers' reports are fixed, among them El Gigante, the castle entrance, the merchant in Separate Ways and closing the HOME Menu.",
                "Steadier frame rate on phones with two fast cores (Snapdragon 730/732G), and no more short stutters after a room loads.",
                "Hair and character shine show correctly on phones, and the blur screens (Del Lago, low health) no longer show a second copy of Leon.",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some Mali phones with 60 FPS Full, inventory items can appear and disappear.",
                "Adreno 610: keep Render Resolution at 1× or lower in the castle.",
                "Going back from the main menu to the title movie can freeze on some phones. If it happens, please send the log.",
                "On some PowerVR phones (Samsung A04), the inventory background shows only in the top-right quarter.",
                "Adreno 5xx phones on Android 10 are not supported: their Vulkan driver stops the game on its first screens.",
                "Play As is experimental: some moves and screens still borrow Leon's, Krauser shows as Leon in the cutscene of Ada's fight with him, and Play As stays off in Separate Ways.",
            }),
        new Entry("Final Beta 2", "Play As lit in cutscenes, tester crash fixes",
            "2026-11-19",
            new String[] {
                "Auto Run (Settings > Controls): pushing the stick forward runs without holding B. Hold B to walk.",
                "Aim Sensitivity (Settings > Controls): the sight's own speed for touch and gamepad, apart from Camera Sensitivity. Slow touch drags now move the sight finely; a quick drag still swings it fast.",
            },
            new String[] {
                "Play As: Ada, HUNK, Krauser and Wesker are lit like Leon in cutscenes (Krauser showed almost black in the injection scene).",
                "Play As HUNK: opening the case with an incendiary grenade no longer freezes the game.",
                "Play As Wesker: the Custom TMP no longer freezes the opening drive, and his TMP shows in the case.",
                "Play As Krauser: holding the Striker no longer crashes the game after the case closes.",
                "Play As is off in Separate Ways: the room no longer shows grey and the merchant no longer shows the Rocket Launcher as a TMP.",
                "60 FPS works again after leaving the merchant (it stayed at 30).",
                "Less CPU work while the game is in the background, so Android no longer closes it there (seen on an OPPO phone).",
            },
            new String[] {
                "Play As Krauser: the cutscene of Ada's fight with Krauser shows Leon's model (Krauser's own model crashed there).",
                "Inventory items can still appear and disappear on some Mali phones with 60 FPS Full. Please say whether it also happens with 60 FPS Off.",
                "On an Adreno 610 phone the GPU stopped (device lost) on a castle room change at Render Resolution 1.5×. Use 1× or lower there.",
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "Going back from the main menu to the title movie can freeze on some phones (seen on a moto g57). If it happens, please send the log.",
            }),
        new Entry("Final Beta", "Play As fixes, smoother room loads, herb stacks",
            "2026-11-18", new String[] {},
            new String[] {
                "Play As: Ada, HUNK, Krauser and Wesker can tell Ashley to wait or follow (X), as Leon does. With Ashley following, Krauser's X gives the command instead of the arm attack.",
                "Camera Distance no longer raises and widens the view through the binoculars and the rifle scope.",
                "Play As Krauser: the bow's arrows are endless, as in The Mercenaries.",
                "Play As Wesker: his handgun silencer now comes with a New Game and with a switch to Wesker during the story.",
                "Play As: Ada and Krauser crouch behind cover with Leon's moves (Ada sank half into the floor), and Krauser jumps over walls the same way.",
                "Item Stack: dragging a herb onto a stack of herbs mixes them as the Combine command does (the dropped herb vanished and no mixed herb appeared).",
                "Short stutters after a room loads are gone (the game's light checks read video memory the port had not mapped, and each first read stalled the game).",
            },
            new String[] {
                "Inventory items can still appear and disappear on some Mali phones with 60 FPS Full. Please say whether it also happens with 60 FPS Off.",
                "On an Adreno 610 phone the GPU stopped (device lost) on a castle room change at Render Resolution 1.5×. Use 1× or lower there.",
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "Going back from the main menu to the title movie can freeze on some phones (seen on a moto g57). If it happens, please send the log.",
            }),
        new Entry("Beta 14", "New cheats, Item Stack works, scope zoom, castle crash fix",
            "2026-11-17",
            new String[] {
                "Cheats tab sorted into Unlocks, Player, Weapons and Items, and Assist.",
                "New cheat Play As (main story, experimental): Ada, HUNK, Krauser or Wesker plays Leon's story from the next room on, with Leon's case.",
                "Play As: story cutscenes and the radio calls show the character you play (its own body, head and hands; Krauser's arm glow too), moved by Leon's motions and voice.",
                "Play As: every character can finish off stunned Ganados on every stage (Wesker's and HUNK's finishers were missing outside the Mercenaries).",
                "Cheats > Play As > Replay Cutscene: watch the last cutscene again without closing the game.",
                "New cheat One-Shot Kills: any hit that hurts an enemy kills it.",
                "Play As: a New Game started with Play As on gives the character its own Mercenaries start set (weapons tuned and loaded; Wesker's Handgun with his silencer). Switching in the middle of the story keeps your case and adds that character's weapons with some ammo where there is room.",
                "New cheat Largest Attache Case: your case becomes the XL one at the next room.",
                "Cheats > Item Stack 31,999 now also stacks on pickup: a picked-up item joins a stack of the same item (two green herbs make one stack of 2).",
                "Touch controls: while aiming with a rifle scope, D-pad up and down zoom in and out. The same now works with the binoculars (touch and gamepad).",
                "Fill Screen: the black bars no longer stay after loading a save.",
                "New cheat, Steady Aim: the aiming pointer no longer shakes.",
                "Auto Aim locks on the enemy's body for the whole aim, also when it falls or is stunned, and moves on to the next enemy when it dies.",
                "More shaders are ready from the first start (from testers' shared caches), so fewer stutters in the castle.",
                "Slightly faster game code: whole-number to decimal conversions and character skinning take fewer steps, and the speed profile is recorded again on the current code.",
                "New defaults: Cheats > Item Stack is on, Display Resolution is 480p. A value you already picked stays.",
            },
            new String[] {
                "The first Beta 14 build closed right after starting the game on every phone. Fixed in this build: install it over the old one.",
                "Performance > Disable Effects hid the harpoon laser in the Del Lago fight. Effects now stay on while you ride the boat.",
                "Cheats > Item Stack did nothing in Beta 13: it now works.",
                "Fixed a crash on entering the castle (room 300) seen on an OPPO phone with an Adreno 610.",
                "The game's own Options > Brightness works again. Display > Brightness only overrides it when set away from 0.",
                "Rifle scopes could not zoom with touch controls.",
                "Play As: Ada no longer crashes at the first radio call, and Ada, Krauser and Wesker take out the radio before it, as Leon does.",
            },
            new String[] {
                "Inventory items can still appear and disappear on some Mali phones with 60 FPS Full. Please say whether it also happens with 60 FPS Off.",
                "On an Adreno 610 phone the GPU stopped (device lost) on a castle room change at Render Resolution 1.5×. Use 1× or lower there.",
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "Going back from the main menu to the title movie can freeze on some phones (seen on a moto g57). If it happens, please send the log.",
            }),
        new Entry("Beta 13", "Infinite grenades, Auto Aim without the scope",
            "2026-11-15",
            new String[] {
                "Cheats > Item Stack 31,999: every item in the case stacks up to 31,999 (ammo, herbs, sprays, grenades). Two of the same item stack when combined, so two green herbs stack instead of mixing.",
                "Performance: the Reduce options are now Disable Effects, Disable Screen Filters and Disable Shadows, and each turns its whole category off. Disable Fog also removes the drifting fog sheets (the ones that turned black).",
                "Performance > Draw Distance (Full, Medium, Short): the game stops drawing far trees, houses and enemies sooner. Short is faster but things pop in.",
                "Low-End and Ultra Low presets redone for RE4, and they now lock the settings they set (Render Resolution and the overlay stay free).",
                "Display Resolution: new 540p. Render Resolution is back to fixed steps (Match screen, 0.5×, 0.75×, 1×, 540p, 1.5×, 2×, 3×, 4×) and applies at once; Display Resolution applies after Restart.",
                "Touch camera: new Camera Mode (Controls > Camera). Locked, the default, keeps the camera behind Leon: a sideways drag turns him and the camera together, even standing still, and up or down looks up or down; the left stick still walks. Default is the game's own camera, the old drag that only looks aside.",
                "Controls are sorted into Gamepad, Touch Controls, Camera and Gyro Aim.",
                "Display > Crosshair (Off, + or Dot) and Crosshair Size: a sight where the laser hits while aiming, shown even when the laser line is hard to see.",
                "Skip Boot is now on by default (Performance): the game starts past the strap screen and the title intro.",
                "Cheats > Auto Aim no longer turns the rifle scope: scopes aim by hand again. The option's name says so.",
            },
            new String[] {
                "Cheats > Infinite Ammo now also keeps grenades (hand, incendiary, flash). Before, they ran out from the second throw on.",
                "Cheats > Infinite Ammo now also works for a weapon with its stock attached (TMP, Red9): before, it lost rounds.",
                "Frameskip Always with 60 FPS off no longer halves the picture rate to 15 fps: it now skips only frames that ran late, like Auto. With 60 FPS Lite it still leaves out every other inserted picture.",
                "60 FPS Full: items in the inventory no longer blink (menus are shown without inserted pictures), and far scenery no longer leaves a light jagged band along the horizon while the camera turns.",
                "Fixed a crash after a room change seen on an OPPO phone with a PowerVR GPU (a file closed twice).",
                "The Load screen no longer stretches across the whole screen as it fades out after a load.",
                "Touch controls: while aiming, the left stick moves the sight too (it did nothing before).",
                "Disable Effects (also turned on by Ultra Low) no longer hides the laser sight.",
                "Frameskip Auto at 30 fps no longer stutters: it leaves a picture out only when the GPU is what holds the game back, not when the game's own work runs late.",
            },
            new String[] {
                "Going back from the main menu to the title movie can freeze on some phones (seen on a moto g57). If it happens, please send the log, and say whether it still happens with GX Thread off.",
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "With 60 FPS Full, enemies can judder when the phone falls behind. Use 60 FPS Lite or Off if you see it.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
                "Phones that lower their CPU clock when warm (many Xiaomi/Redmi) can still slow down in the village after a while.",
            }),
        new Entry("Beta 12", "Crash fix 12 s after start, less CPU work", "2026-11-15",
            new String[] {
                "The game does less CPU work per frame in number conversions and floating-point math, so slow and warm phones keep a higher frame rate.",
            },
            new String[] {
                "On some phones (seen on Infinix with Android 14 and 16) the game closed about 12 seconds after starting. A bug in a diagnostic log line caused it. Fixed.",
                "If the game freezes, the log now also records what the graphics thread was doing, to find the freeze when going back from the main menu to the title movie.",
            },
            new String[] {
                "Going back from the main menu to the title movie can freeze on some phones (seen on a moto g57). If it happens, please send the log, and say whether it still happens with GX Thread off.",
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
                "Phones that lower their CPU clock when warm (many Xiaomi/Redmi) can still slow down in the village after a while.",
            }),
        new Entry("Beta 11", "Faster shader loading, Frameskip with 60 FPS Lite, steadier village",
            "2026-11-15",
            new String[] {
                "Shader loading is much faster: about 4 s instead of 45 s on a Snapdragon 730, because identical shaders are now made once and shared. Later starts show \"Loading shaders\" while they load.",
                "Frameskip now also works with 60 FPS Lite: it leaves out only the inserted pictures (Auto: when the phone falls behind; Always: every other one, 45 fps). It stays off with 60 FPS Full.",
            },
            new String[] {
                "Phones with two fast cores and slower others (Snapdragon 730/732G, e.g. Redmi Note 10 Pro) dropped to 10-15 FPS in the village: the picture was prepared on the slow cores. It now runs on the fast cores next to the game, so 30 and 60 FPS hold much steadier there.",
                "The touch buttons were redrawn in full every frame while a stick moved, taking CPU and GPU time from the game. Each button is now drawn once and reused.",
                "With 60 FPS on, a crash could happen while running and turning the camera fast in the village (the GPU stopped). Fixed.",
                "The game needs less CPU work per frame (fewer hand-overs to the graphics thread) and the download is smaller again (about 31 MB).",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
                "Phones that lower their CPU clock when warm (many Xiaomi/Redmi) can still slow down in the village after a while.",
            }),
        new Entry("Beta 10", "60 FPS Lite, shaders ready at start, Frameskip, smaller download",
            "2026-11-15",
            new String[] {
                "Settings > Performance > 60 FPS is now Off, Lite or Full. Lite redraws only what moves (Leon, Ashley, enemies, doors) and moves the rest of the picture with the camera: much lighter on the GPU than Full, for phones that could not hold 60 before. Full is the 60 FPS from Beta 8. Those who had 60 FPS on get Full.",
                "Every switch in the settings is now an On / Off choice like the others, and Display and Performance are sorted into groups (Screen, Gameplay, Minimap, Overlay; Preset, Frame Rate, Resolution and Heat, Effects, System).",
                "The first start after installing, updating or loading the game file waits on a loading screen until the shaders are ready, so the game no longer stutters while they compile in the first minutes. Later starts go straight in.",
                "Cheats > Auto QTE: the button prompts in cutscenes and fights press themselves, dodges (A+B, L+R) and button mashing alike.",
                "Settings > Performance > Frameskip: Off, Auto (skips a picture only when the phone falls behind) or Always (draws every other picture). For slow phones; the game itself keeps its full speed. It is off while 60 FPS is on. It sits right under Preset.",
                "Skip Boot is now off by default: tick it in Settings > Performance to skip the strap screen.",
                "The APK is less than half the size (about 48 MB instead of 115 MB). The first start after installing unpacks the game for a few seconds (\"Preparing the game...\"); later starts are as quick as before.",
                "Cheats > Auto Aim also works with the rifle scope: the sight starts on the nearest enemy's head.",
                "Share Logs also sends very large logs (the start and the end, where a crash is written) instead of leaving them out.",
            },
            new String[] {
                "After restarting the game, the touch buttons sometimes did nothing for up to three minutes (until the shaders were rebuilt in the background). They now work from the strap screen on.",
                "Leaving the Load menu a second time (back to the title) gave a black screen: the game's sound shutdown waited forever.",
                "Separate Ways still had black bars in some places (the village) with Fill Screen on.",
                "Aiming with the touch controls went up when dragging down (and down when dragging up). The sight now follows the finger again.",
                "Separate Ways went black and crashed with Camera Distance on: its scenes were too heavy for the GPU with the wider view. Camera Distance now keeps the normal view in Separate Ways.",
                "More shaders are prepared ahead, now also from Mali phones, so fewer stutters the first time an area loads.",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
            }),
        new Entry("Beta 9", "Shader cache, laser color, camera distance, speedrun timer",
            "2026-11-13",
            new String[] {
                "Settings > Display > Laser Color: red (the game's), blue, yellow or green for the laser sight and its dot.",
                "Settings > Display > Camera Distance: Default, 1.5x or 2x, a wider view behind Leon as if the camera stood farther back. Cutscenes, the scope and menus keep the normal view.",
                "Settings > Display > Speedrun Mode (test): a timer in the top right with the game's play time (IGT), real time since New Game (RTA) and each chapter's time, saved to speedrun.csv and sent with Share Logs. Cheats and Stage Select are off while it is on.",
                "Cheats > Auto Aim: aiming starts on the nearest enemy and follows it for a moment (the game's own lock-on option).",
                "With 60 FPS on, the in-between picture also smooths moving textures (water, lava), fades and the light from torches and lamps, which used to step at 30.",
                "Settings > System > Share Shader Cache: sends the list of shaders your phone has used. Testers, please send it: a later version can prepare them ahead and stutter less the first time an area loads.",
                "Shaders are prepared ahead from the testers' shader caches, and the prepared shaders are kept: the first start after installing takes longer, later starts are much quicker and new areas stutter less.",
            },
            new String[] {
                "With 60 FPS on, a quick tap on the touch buttons could be lost, so the title menu cursor sometimes would not move.",
                "Aiming with a touch drag or the gyro went up and down the wrong way: the game's Aim option Normal aims down with the stick up. The sight now follows the finger and the phone, whatever that option says.",
                "Closing the HOME Menu could crash the game (its sound thread fell behind and the shutdown failed).",
                "Separate Ways kept its black bars and a smaller picture with Fill Screen on.",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
            }),
        new Entry("Beta 8", "Smooth 60 FPS", "2026-11-12",
            new String[] {
                "60 FPS is rebuilt: the game keeps its own 30 fps and the phone draws a picture between two of its frames. Ashley, events, doors and timers behave exactly as at 30. It is off after this update; turn it on in Performance. It needs about twice the GPU work and drops back to 30 by itself when the phone cannot keep up.",
                "Settings > Controls > Check Gamepad: lists the connected gamepads and shows each button press, to see whether the phone gets the gamepad at all.",
            },
            new String[] {
                "A second, see-through copy of Leon and the scene above the picture where the game blurs the screen (Del Lago, explosions, low health): the blur's frame copy was squeezed to 86% of its height.",
                "A Bluetooth gamepad that did nothing in the game (its media-key half, such as \"GamePadPlus V3 Consumer Control\", took player 1): every connected gamepad now controls Leon.",
            },
            new String[] {
                "With 60 FPS on, smoke, fire, blood and the menus still move at 30.",
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "Some Mali phones can freeze while screen recording or streaming.",
            }),
        new Entry("Beta 7", "Touch camera and Separate Ways merchant", "2026-11-12",
            new String[] {},
            new String[] {
                "Touch camera works like a thumb on the stick: hold the finger off where it landed to keep turning, lift it to let go. It always turns the way the finger is held (Invert Camera no longer reverses it), swings further the further the finger goes, and Camera Sensitivity sets how far a drag swings it. It no longer swings back when the finger stops or looks at the ceiling during a sideways drag.",
                "Crash when buying weapons in Separate Ways with a save from Beta 4: Leon's Special Weapons are taken out of Ada's merchant even with the cheat off.",
            },
            new String[] {
                "On some PowerVR phones (Samsung A04) the inventory background shows only in the top-right quarter.",
                "With 60 FPS on, Ashley floats up and some events can get stuck (the Camp Key door).",
                "Some Mali phones can freeze while screen recording or streaming.",
            }),
        new Entry("Beta 6", "Puzzles, character shine and a safer 60 FPS", "2026-11-12",
            new String[] {
                "The Ashley button shows two people.",
                "60 FPS (Experimental) asks first: a warning lists its known problems, and the game restarts to turn it on.",
            },
            new String[] {
                "Reduce Effects no longer hides puzzle lights, switches and lasers: it pauses in every puzzle, terminal and laser room (the church symbols first).",
                "Leon's, Ashley's and the Ganados' hair is no longer see-through or dark on phones: the graphics buffers were too small for RE4 and split every frame.",
                "Fewer GPU submits a frame on every phone, from the same buffer fix.",
                "Reduce Effects keeps the lit parts of models.",
                "60 FPS is off after this update, even if it was on before.",
            },
            new String[] {
                "With 60 FPS on, Ashley floats up and some events can get stuck (the Camp Key door).",
                "Some Mali phones can freeze while screen recording or streaming.",
                "Item glows may still be hidden with Reduce Effects on.",
            }),
        new Entry("Beta 5", "Fill Screen without Real Widescreen", "2026-11-12",
            new String[] {
                "While R or L is held, dragging anywhere aims.",
            },
            new String[] {
                "Real Widescreen is gone: the picture is stretched as a whole, so HUD and world line up.",
                "Crash at El Gigante (chapter 1-3).",
                "Freeze when buying weapons in Separate Ways: Special Weapons now stocks only Leon's merchant.",
                "Fill Screen works again; the typewriter save screen and the merchant highlight show correctly.",
            },
            new String[] {}),
        new Entry("Beta 3", "Minimap, auto save and cheats", "2026-11-12",
            new String[] {
                "Minimap overlay.",
                "Auto save of each room to FILE 20, with a warning on screen.",
                "Cheats: infinite ammo and grenades, Special Weapons at the merchant, Max Money.",
                "Gyro aim.",
            },
            new String[] {
                "Crashes in chapters 1-2 and 1-4.",
                "Less CPU work per frame; GX Thread is on by default on phones with 4 or more cores.",
                "The GPU % in the overlay is measured on the GPU.",
            },
            new String[] {}),
        new Entry("Beta 1", "First beta", "2026-11-11",
            new String[] {
                "Reduce Shadows, Reduce Screen Filters and Reduce Effects, in the Low-End presets.",
                "Fill Screen without the black bars.",
                "60 FPS (Experimental), back to 30 in cutscenes.",
                "Classic Controller layout on the touch screen, so the game aims with the laser.",
            },
            new String[] {
                "Soft reset no longer hangs.",
            },
            new String[] {}),
        new Entry("0.0.1", "Resident Evil 4 Wii: first build", "2026-11-11",
            new String[] {
                "Boots RB4E08 and plays the main game on Windows.",
            },
            new String[] {},
            new String[] {
                "The Android launcher still carries parts of the port it was copied from (save backup).",
            }),
    };

    /** Entri yang ditampilkan: dari yang terbaru sampai 1.0. */
    private static final Entry[] ENTRIES = releaseEntries();

    /** Entri sesudah 1.0 (notes beta); semua entri kalau 1.0 tidak ada. */
    @SuppressWarnings("unused")
    private static Entry[] betaEntries() {
        // Scans from the newest entry, and the first entry whose version equals "1.0" exactly ends
        // the scan. The match is case-sensitive and takes the whole string, so a version such as
        // "1.0.1" would not stop it.
        for (int i = 0; i < ALL.length; i++) {
            // Returns everything after that entry, which means everything older. With the table as
            // written, "1.0" sits at index 2 of 18 entries, so this is copyOfRange(ALL, 3, 18):
            // the fifteen entries from Final Beta 2 down to 0.0.1, still newest first.
            if (ALL[i].version.equals("1.0"))
                return java.util.Arrays.copyOfRange(ALL, i + 1, ALL.length);
        }
        // Without a "1.0" entry, the result is the ALL array itself rather than a copy, so whoever
        // uses it must not write into it.
        return ALL;
    }

    /** Entri dari yang terbaru sampai 1.0 (tanpa notes beta); semua entri kalau 1.0 tidak ada. */
    private static Entry[] releaseEntries() {
        // Runs while ENTRIES is being initialized. ENTRIES is declared after ALL, and static
        // fields initialize in text order, so ALL is already filled here. If ENTRIES were moved
        // above ALL, this loop would read a null array and class loading would fail.
        for (int i = 0; i < ALL.length; i++) {
            // copyOf keeps indices 0 through i. With "1.0" at index 2, that is copyOf(ALL, 3):
            // entries 1.2, 1.1 and 1.0, newest first. The chip order, the "this version" label on
            // chip 0 and the marker built from ENTRIES[0] all depend on that order.
            if (ALL[i].version.equals("1.0"))
                return java.util.Arrays.copyOf(ALL, i + 1);
        }
        // If no "1.0" entry exists, every entry is shown. Either way, the result is non-empty only
        // while ALL is non-empty, and both build and the constructor read ENTRIES[0] without a
        // length check.
        return ALL;
    }

    /**
     * Context for every view this instance creates, and the source of the display density that dp
     * reads. It is also passed to Updater.displayVersion for the subtitle.
     */
    private final Activity activity;
    /**
     * Created once in the constructor. The second showIfNew attaches its dismiss listener to it
     * before showing it, and the Done button dismisses it.
     */
    private final Dialog dialog;
    /**
     * nav holds exactly one chip per ENTRIES element, in the same order, so showEntry can treat
     * child i as the chip for entry i. rows is emptied and refilled on every showEntry call, so it
     * only ever holds one entry's header and sections.
     */
    private final LinearLayout nav, rows;
    /**
     * Kept as a field only so that showEntry can scroll back to the top after it swaps the body
     * contents.
     */
    private final ScrollView rowsScroll;

    /** Penanda "sudah dilihat": kode versi + judul entri teratas. */
    private static String build(Activity a) {
        // The marker changes whenever the installed version code changes or the newest entry's
        // title changes. Either shipping a new build or putting a new entry at the top therefore
        // gives a value that differs from the one recorded before.
        try {
            // getLongVersionCode is available from Android API 28 on. The result is the version
            // code, then a colon, then the title; for the current table that is the code followed
            // by ":Fixes from the 1.1 reports".
            return a.getPackageManager()
                .getPackageInfo(a.getPackageName(), 0).getLongVersionCode()
                + ":" + ENTRIES[0].title;
        } catch (Exception e) {
            // If the package lookup throws for any reason, the title alone is used. That string is
            // always shorter than any marker built on the normal path, so the two can never be
            // equal, and moving between the two paths counts as a change.
            return ENTRIES[0].title;
        }
    }

    /** Tampilkan notes kalau versi ini belum pernah dilihat. */
    static void showIfNew(Activity activity, AppSettings settings) {
        // The marker is computed fresh on each call, so it follows the current top entry and the
        // installed build, not a value cached at class load.
        String b = build(activity);
        // If the marker equals the one settings reports as seen, the method returns without
        // building any views.
        if (b.equals(settings.notesSeen())) return;
        // The marker is recorded before the dialog is shown. The notes therefore count as seen
        // even if the user never taps Done, or the activity goes away while they are open.
        settings.setNotesSeen(b);
        // Opens the dialog through showAll, so this overload sets no dismiss listener and the
        // caller has no signal for when the dialog closes.
        showAll(activity);
    }

    /**
     * Tampilkan notes kalau versi ini belum pernah dilihat, lalu jalankan after
     * begitu notes ditutup. Kembalikan true kalau notes muncul.
     */
    static boolean showIfNew(Activity activity, AppSettings settings, Runnable after) {
        // Uses the same marker logic as the overload above, so both overloads agree on whether the
        // current build has been seen.
        String b = build(activity);
        // When the marker matches, after is not run here. A caller that gets false must carry on
        // with its own flow directly, or that step is skipped.
        if (b.equals(settings.notesSeen())) return false;
        // Recorded before showing, as in the other overload, so an interrupted viewing still
        // counts as seen.
        settings.setNotesSeen(b);
        // Built directly instead of through showAll, because the dialog reference is needed to
        // attach the listener before show is called.
        ReleaseNotes n = new ReleaseNotes(activity);
        // after must be non-null. It runs whenever the dialog is dismissed: by Done, or by a
        // cancel such as the back key, which also ends in a dismissal for a default Dialog.
        n.dialog.setOnDismissListener(d -> after.run());
        // show returns at once, so the true below is returned while the dialog is still open;
        // anything that must wait for the user belongs in after.
        n.dialog.show();
        return true;
    }

    /**
     * Opens the notes whatever the recorded marker is, and records nothing, which suits a menu
     * action that reopens them on demand.
     */
    static void showAll(Activity activity) {
        // Every call builds a separate instance with its own dialog and views. Calling it twice
        // stacks two dialogs.
        new ReleaseNotes(activity).dialog.show();
    }

    /**
     * Builds the view tree from top to bottom: title, installed version, chip row, scrollable body
     * and the Done button. Then it wraps everything in a dialog and opens entry 0.
     */
    private ReleaseNotes(Activity activity) {
        // Assigned before anything else, because text and dp read this field for every view and
        // size that follows.
        this.activity = activity;

        // Heading at 24sp in opaque white. Every label goes through text, which applies the size
        // in scale-independent units.
        TextView title = text(Tr.t("What's New"), 24, Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        // The subtitle shows the string Updater.displayVersion returns for this install after a
        // fixed label. It comes from the installed package, not from the entry table, so it can
        // differ from ENTRIES[0].version.
        TextView sub = text(Tr.t("Installed: RE4 ") + Updater.displayVersion(activity),
            12, Ui.SECONDARY);
        // Vertical padding only, 2dp above and 10dp below, which is the whole gap between the
        // subtitle and the chip row.
        sub.setPadding(0, dp(2), 0, dp(10));

        // Chip versi, versi terbaru di kiri.
        nav = new LinearLayout(activity);
        // Horizontal row, so chips line up left to right in ENTRIES order with the newest on the
        // left.
        nav.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < ENTRIES.length; i++) {
            // Copy of the loop index for the click lambda. A lambda may capture only an
            // effectively final local, and i changes on every pass.
            int idx = i;
            // Each chip is a small vertical stack: the version on top and a second line beneath
            // it.
            LinearLayout chip = new LinearLayout(activity);
            chip.setOrientation(LinearLayout.VERTICAL);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            // setOnClickListener on the next line also marks the view clickable, so this line and
            // that one agree and their order does not matter.
            chip.setClickable(true);
            // Each chip selects its own entry. Its index is both its position in ENTRIES and its
            // child index in nav, which is what showEntry relies on to highlight it.
            chip.setOnClickListener(v -> showEntry(idx));
            TextView ver = text(ENTRIES[i].version, 15, Ui.TEXT);
            // Uses LauncherActivity.MEDIUM, the same typeface as the section headings in group.
            ver.setTypeface(LauncherActivity.MEDIUM);
            chip.addView(ver);
            // The newest chip shows a fixed label in place of its date. Every other chip shows the
            // entry's date string exactly as stored in the table.
            chip.addView(text(i == 0 ? Tr.t("this version") : ENTRIES[i].date,
                11, Ui.SECONDARY));
            // Each chip wraps its content, so it is as wide as the longer of its two lines plus
            // 28dp of side padding.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Adds a gap only between chips, never before the first one, so the row starts flush
            // with root's padding. At a density of 2.75, dp(6) is 16.5, which rounds to 17 pixels.
            if (i > 0) lp.leftMargin = dp(6);
            nav.addView(chip, lp);
        }
        // Wraps nav so that a row wider than the screen scrolls sideways instead of squeezing the
        // chips. The chips keep their wrap-content widths either way.
        HorizontalScrollView navScroll = new HorizontalScrollView(activity);
        // Hides only the scrollbar indicator; dragging still scrolls the row.
        navScroll.setHorizontalScrollBarEnabled(false);
        navScroll.addView(nav);

        // Body container that showEntry clears and refills. It is vertical, so the header,
        // headings and cards stack in the order they are added.
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 14dp gap between the chip row and the entry header, kept as padding so it survives
        // removeAllViews.
        rows.setPadding(0, dp(14), 0, 0);
        // Vertical scroll around rows, because one entry's list can be far taller than the screen;
        // entry 1.2 alone has over thirty Fixed items.
        rowsScroll = new ScrollView(activity);
        // Hides only the scrollbar indicator; dragging the body still scrolls it.
        rowsScroll.setVerticalScrollBarEnabled(false);
        rowsScroll.addView(rows);

        // Done button: bold 17sp white text, centred, on a filled background from rounded.
        TextView done = text(Tr.t("Done"), 17, Ui.TEXT);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, dp(12), 0, dp(12));
        // The corner radius is dp(24), measured in pixels after conversion. Its drawable belongs
        // to this view alone, since rounded builds a new one per call.
        done.setBackground(rounded(Ui.BUTTON_ON, dp(24)));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Opaque near-black background on the root, which under the full-screen theme covers the
        // whole dialog window.
        root.setBackgroundColor(Ui.BG);
        root.addView(title);
        root.addView(sub);
        // matchWidth(0) spans the full width with no top margin, since the subtitle's bottom
        // padding already sets that gap.
        root.addView(navScroll, matchWidth(0));
        // Height 0 with weight 1 makes the body scroll view take all the height left after the
        // title, subtitle, chips and Done. That keeps Done pinned at the bottom however long the
        // entry is; without the weight, a long entry would push Done off the screen.
        root.addView(rowsScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Full-width Done with a 10dp gap above it, so the last card never touches the button.
        root.addView(done, matchWidth(dp(10)));

        // Uses the device-default full-screen theme without an action bar, so root is the only
        // content in the window.
        dialog = new Dialog(activity,
            android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(root);
        // Applied to the dialog's own window, which is separate from the activity's window, so the
        // dialog needs this call of its own.
        SystemBars.edgeToEdge(dialog.getWindow());
        // Padding mengikuti inset bar sistem.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The padding is 16dp plus whatever SystemBars.bars reports on each side, so content
            // clears the system bars; a side that reports 0 keeps just the base 16dp.
            android.graphics.Insets s = SystemBars.bars(insets, false);
            // Example at density 3 with a 72 pixel top inset: dp(16) is 48, so the top padding
            // becomes 48 + 72 = 120 pixels. Each pass recomputes from the base 16dp instead of
            // adding to the current padding, so repeated inset passes never stack up.
            v.setPadding(dp(16) + s.left, dp(16) + s.top, dp(16) + s.right,
                dp(16) + s.bottom);
            // Returns whatever SystemBars.consumed gives back for these insets, which leaves it to
            // that helper to decide what, if anything, reaches the child views.
            return SystemBars.consumed(insets);
        });
        // Only dismisses the dialog. Any follow-up runs through a dismiss listener that a caller
        // sets, as the second showIfNew does.
        done.setOnClickListener(v -> dialog.dismiss());

        // Must come last, because showEntry reads nav's children and fills rows, and both are
        // built above. Opens the newest entry with its chip already highlighted.
        showEntry(0);
    }

    /**
     * idx must lie in 0 to ENTRIES.length - 1. It comes only from the chip listeners and from the
     * constructor's call with 0, and both keep to that range.
     */
    private void showEntry(int idx) {
        // Highlight pass over every chip. The selected chip gets a new rounded background, and all
        // the others have theirs set to null. Tapping another chip therefore moves the single
        // highlight instead of adding a second one.
        for (int i = 0; i < ENTRIES.length; i++) {
            nav.getChildAt(i).setBackground(i == idx
                ? rounded(Ui.ACTIVE, dp(16)) : null);
        }
        // Clears the previous entry's views first. Without this, each tap would append another
        // full entry below the last one.
        rows.removeAllViews();
        Entry e = ENTRIES[idx];

        // Header: the version in 22sp bold, then a smaller line below it.
        TextView head = text(e.version, 22, Ui.TEXT);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        rows.addView(head);
        // Joins the title, which passes through Tr.t, and the stored date with a middle dot. For
        // entry 1.0 this reads "The first release" followed by the dot and that entry's date.
        TextView headSub = text(Tr.t(e.title) + " · " + e.date, 13, Ui.SECONDARY);
        headSub.setPadding(0, dp(2), 0, 0);
        rows.addView(headSub);

        // Sections always appear in the fixed order Added, Fixed, Known issues, each with its own
        // mark and colour, and group drops any that are empty. For entry 1.2 both Added and Known
        // issues are empty, so only the Fixed section appears.
        group(Tr.t("Added"), "+", Ui.ACCENT, e.added);
        group(Tr.t("Fixed"), "✓", Ui.SUCCESS, e.fixed);
        group(Tr.t("Known issues"), "!", Ui.DANGER_TEXT, e.known);

        // Jumps back to the top, because the ScrollView keeps its scroll offset when its content
        // is swapped. Without this, a reader who had scrolled deep into one entry would land
        // partway down the next.
        rowsScroll.scrollTo(0, 0);
    }

    /**
     * Appends one heading and then one card per string to rows. It assumes showEntry has just
     * cleared rows and that items is non-null.
     */
    private void group(String label, String mark, int color, String[] items) {
        // An empty list adds nothing at all, neither the heading nor any cards.
        if (items.length == 0) return;
        TextView h = text(label, 13, Ui.SECONDARY);
        h.setTypeface(LauncherActivity.MEDIUM);
        // 18dp above each heading separates it from the header line or from the previous section's
        // last card.
        rows.addView(h, matchWidth(dp(18)));
        // One card per item, in array order; a repeated string produces a repeated card.
        for (String s : items) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Each card has 18dp of padding on the left and 14dp on the other three sides.
            // CENTER_VERTICAL, set on the line above, keeps the mark level with the middle of
            // wrapped text.
            row.setPadding(dp(18), dp(14), dp(14), dp(14));
            // Each card gets its own rounded drawable with an 18dp corner radius, so the cards
            // never share background state.
            row.setBackground(rounded(Ui.SURFACE, dp(18)));
            TextView m = text(mark, 16, color);
            m.setTypeface(Typeface.DEFAULT_BOLD);
            m.setGravity(Gravity.CENTER);
            // The mark column is fixed at dp(22) wide, so every item's text starts at the same
            // position whatever the symbol's own width.
            row.addView(m, new LinearLayout.LayoutParams(
                dp(22), ViewGroup.LayoutParams.WRAP_CONTENT));
            // The item text passes through Tr.t like the other labels, at 15sp in white.
            TextView t = text(Tr.t(s), 15, Ui.TEXT);
            // Width 0 with weight 1 gives the text all the width the mark column leaves, so long
            // items wrap inside the card instead of running past its edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // 10dp gap between the mark and the text, added on top of the mark's fixed column
            // width.
            lp.leftMargin = dp(10);
            row.addView(t, lp);
            // Cards span the full width with 8dp between them, and the first card sits 8dp below
            // its heading.
            rows.addView(row, matchWidth(dp(8)));
        }
    }

    /**
     * Shared TextView factory. It sets the size in sp, so the system font scale applies, and the
     * colour as a packed ARGB int; typeface, padding and gravity are left to the caller.
     */
    private TextView text(String s, int sp, int color) {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        return v;
    }

    /**
     * Returns a new drawable on every call. The radius is in pixels, so callers pass a dp(...)
     * value, and the colour fills the whole rounded shape.
     */
    private static GradientDrawable rounded(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radius);
        d.setColor(color);
        return d;
    }

    /**
     * Full width, wrapped height. topMargin is in pixels, so callers pass dp(...) or 0.
     */
    private static LinearLayout.LayoutParams matchWidth(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Converts density-independent units to whole pixels for this activity's display, rounding to
     * the nearest pixel. At density 2.75, dp(16) is 44 and dp(22) is 60.5, which rounds to 61. It
     * reads the display metrics on every call rather than caching them.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
