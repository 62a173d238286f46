package kd.swc.hsbp.common.util;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the sibling module's checks of names and numbers. */
public class StringCheckUtils {

    /** Whether the name holds a square bracket, the characters formulas quote names with. */
    public static boolean checkNameIsContainSpecialChar(String name) {
        return checkNameIsContainSpecialChar(name, Arrays.asList("[", "]"));
    }

    /** Whether the name holds one of the given characters. */
    public static boolean checkNameIsContainSpecialChar(String name, List<String> specialChars) {
        return name != null && specialChars.stream().anyMatch(name::contains);
    }

    /** Whether the number holds a blank or a character a Java name may not hold, so formulas can name it. */
    public static boolean checkNumberIsContainJavaVariableForbidChar(String number) {
        return number != null && !number.chars().allMatch(Character::isJavaIdentifierPart);
    }

    /** Whether the text is made of English letters only. */
    public static boolean isEnglishChar(String text) {
        return text != null && text.matches("[A-Za-z]+");
    }
}
