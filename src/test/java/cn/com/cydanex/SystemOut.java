package cn.com.cydanex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a piece of code prints on System.out. */
public final class SystemOut {

    public static String of(Runnable code) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            code.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    /** The last non-empty line printed. */
    public static String lastLine(Runnable code) {
        String[] lines = of(code).trim().split("\\R");
        return lines[lines.length - 1];
    }
}
