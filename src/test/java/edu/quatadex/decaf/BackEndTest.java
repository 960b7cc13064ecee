/*
 * Compiles one program through the interpreter, the x86 and the Y86 back ends, and checks the
 * output, the files written and chosen lines of the generated assembly. The x86 test links and
 * runs a real executable, and it is skipped rather than failed when the assembler or a 32-bit
 * linker is missing. Every run goes through CompilerRun, so each one gets its own temporary folder
 * and process.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The x86 (-s, --ubuntu) and Y86 (-y, --minielf) back ends, and the yas stand-in. */
class BackEndTest {
    /**
     * Expected output traced: a holds fib(0..7) = 0,1,1,2,3,5,8,13, and the even indexes 2, 4 and
     * 6 sum to 1+3+8 = 12; add3(1, 5, 2) = 152; the division, remainder and subtraction lines give
     * 3, 2, 10, 97, 98 and -7, with -17/5 = -3 and -17%5 = -2; the global flag starts false, so
     * !flag adds 30 and main returns 42.
     */
    static final String PROGRAM = "int a[8];\nbool flag;\n"
            + "int fib(int n) { if (n < 2) { return n; } return fib(n - 1) + fib(n - 2); }\n"
            + "int add3(int x, int y, int z) { return x * 100 + y * 10 + z; }\n"
            + "bool odd(int n) { return n % 2 == 1; }\n"
            + "int main() {\n int i; int s;\n i = 0;\n"
            + " while (i < 8) { a[i] = fib(i); i = i + 1; }\n"
            + " i = 0; s = 0;\n"
            + " while (true) { i = i + 1; if (i > 7) { break; } if (odd(i)) { continue; }"
            + " s = s + a[i]; }\n"
            + " print_int(s); print_str(\"\\n\");\n"
            + " print_int(add3(1, fib(5), a[3])); print_str(\" \");\n"
            + " print_int(17 / 5); print_int(17 % 5); print_int(3 * 4 - 2);"
            + " print_int(-17 / 5 + 100); print_int(-17 % 5 + 100); print_int(2 - 9); print_str(\"\\n\");\n"
            + " print_bool(1 < 2); print_bool(2 <= 1); print_bool(3 >= 4); print_bool(5 > 4);"
            + " print_bool(2 <= 2); print_bool(4 >= 4);"
            + " print_bool(5 == 5); print_bool(5 != 5); print_bool(!true); print_bool(!false);"
            + " print_bool(true && false); print_bool(false || true); print_str(\"\\n\");\n"
            + " i = 0;\n while (i < 3) { if (i == 0) { print_str(\"zero\\n\"); } else {"
            + " if (odd(i)) { print_str(\"odd\\n\"); } else { print_str(\"even\\n\"); } } i = i + 1; }\n"
            + " flag = !flag;\n if (flag) { s = s + 30; }\n return s;\n}\n";

    @Test
    void ubuntuExecutablePrintsWhatTheInterpreterPrints() throws Exception {
        // Two registers make the allocator reuse the right operand's register for a result.
        CompilerRun interpreted = CompilerRun.run(PROGRAM, "-r", "2", "-i", "prog.decaf");
        // The interpreter prints main's return value, 42, after the program's own output.
        assertEquals("12\n152 32109798-7\n100111100101\nzero\nodd\neven\n42\n", interpreted.output);
        CompilerRun built = CompilerRun.run(PROGRAM, "-r", "2", "--ubuntu", "prog.decaf");
        // The shell probe exits non-zero unless nasm is on PATH and ld supports elf_i386, and
        // assumeTrue then skips the rest of the test.
        assumeTrue(CompilerRun.exec(built.dir, List.of("sh", "-c",
                "command -v nasm && ld -V | grep -qw elf_i386")).status == 0, "no nasm or ld -melf_i386");
        CompilerRun run = CompilerRun.exec(built.dir, List.of("./prog"));
        // The executable prints the same text without the final 42, which it returns as its exit
        // status instead.
        assertEquals("12\n152 32109798-7\n100111100101\nzero\nodd\neven\n", run.output);
        assertEquals(42, run.status);
        // A source without the .decaf extension is not overwritten by the executable.
        Files.writeString(built.dir.resolve("noext"), PROGRAM);
        // A source named "noext" has no .decaf to strip, so the executable is written as
        // noext.out.
        CompilerRun.runIn(built.dir, "--ubuntu", "noext");
        assertEquals(PROGRAM, Files.readString(built.dir.resolve("noext")));
        assertTrue(Files.exists(built.dir.resolve("noext.out")));
    }

    @Test
    void asmWritesOnlyTheAssembly() throws Exception {
        CompilerRun run = CompilerRun.run("int g;\nint a[10];\n"
                + "int f(int x, int y) { return x + y; }\n"
                + "int main() { a[2] = f(g, 3); print_str(\"hi\\n\"); return a[2]; }\n",
                "-s", "prog.decaf");
        // -s writes only the .s file, so the folder holds just the source and prog.s.
        assertEquals(List.of("prog.decaf", "prog.s"), List.of(run.dir.toFile().list()).stream().sorted().toList());
        String asm = run.file("prog.s");
        assertFalse(asm.contains("INVALID"), asm);
        // A function label opens a frame on ebp and sets edi to esp.
        assertTrue(asm.contains("_f:\n        push ebp\n        mov ebp, esp\n        mov edi, esp\n"), asm);
        // After a call returns, edi is set to esp again.
        assertTrue(asm.contains("call _f\n        mov edi, esp\n"), asm);
        assertTrue(asm.contains("mov [_a+"), asm);
        assertTrue(asm.contains("[_g+0]"), asm);
        // The byte 10 encodes the newline and the string ends in 0; the length label subtracts 1,
        // so it leaves that 0 out.
        assertTrue(asm.contains("_str0:  db \"hi\",10,\"\",0\n_len0:  equ $-_str0-1\n"), asm);
        // Uninitialized globals reserve doublewords: one for g and ten for the ten-element array
        // a.
        assertTrue(asm.contains("_g:     resd 1\n_a:     resd 10\n"), asm);
    }

    @Test
    void y86HasLabelsHelpersAndSections() throws Exception {
        // The program multiplies and divides, so the multiply and divide helper routines must be
        // emitted; the same string is printed twice.
        CompilerRun run = CompilerRun.run("int a[3];\nbool b;\n"
                + "int half(int x) { return x / 2; }\n"
                + "int main() { a[1] = half(9) * 3; b = !b; print_str(\"hi\"); print_str(\"hi\");"
                + " return a[1]; }\n", "-y", "prog.decaf");
        String ys = run.file("prog.ys");
        assertFalse(ys.contains("INVALID"), ys);
        // The rodata check requires a .pos right after _s0, so the repeated "hi" is stored once;
        // the xorq with 1 is how b = !b is emitted.
        for (String part : new String[] {"_start:\n", "_half:\n", "_main:\n", "_builtin_mult:\n",
                "_builtin_div:\n", ".pos 0xa00 data\n_a:\n    .quad 0\n    .quad 0\n_b:\n",
                ".pos 0xb00 rodata\n_s0:\n    .string \"hi\"\n    .pos 0xf00",
                "irmovq $1, %r9\n    xorq %r9, %r8\n", "call _half\n    irmovq $4, %r8\n"}) {
            assertTrue(ys.contains(part), part + " in\n" + ys);
        }
        // A program with no multiply or divide gets no _builtin helpers at all.
        String plain = CompilerRun.run("int main() { return 1; }", "-y", "prog.decaf").file("prog.ys");
        assertFalse(plain.contains("_builtin"), plain);
    }

    @Test
    void minielfRunsYas() throws Exception {
        CompilerRun run = CompilerRun.run("int main() { print_int(7); return 0; }",
                "--minielf", "prog.decaf");
        // The yas run prints one line giving the file name and a non-zero instruction count, and
        // the .ys file is kept.
        assertTrue(run.output.matches("prog\\.ys: [1-9][0-9]* instructions\n"), run.output);
        assertTrue(Files.exists(run.dir.resolve("prog.ys")));
    }
}
