/**
 * 游戏中HudRenderer按索引绘制的全部文本
 */
public final class GameTexts {
    /**
     * Indices are fixed by their users: 0..3 the menu, 4, 6 and 7 the exit question, 5 the hint
     * for the first pickup of weapon slot 3, 8 and 9 the HUD labels, 10..24 the notices of
     * effects 11..25 (see GameLoop.playEffect), 25 the menu label and 26.. the texts that level
     * events show by number.
     */
    static String[] texts = {
        "Resume",
        "Sound: on",
        "Sound: off",
        "Exit",
        "Visit the portal?",
        "Heavy weapon! 7 and 9 switch weapons, 5 draws and fires.",
        "Yes",
        "No",
        "HP",
        "AR",
        "Weapon 1",
        "Weapon 2",
        "Weapon 3",
        "Weapon 4",
        "Weapon 5",
        "Health +50",
        "Health full",
        "Armour",
        "Key",
        "You are dead",
        "Locked",
        "",
        "",
        "Level complete",
        "Mission failed",
        "Menu",
        "A door has been unlocked.",
        "A door has been locked.",
    };
}
