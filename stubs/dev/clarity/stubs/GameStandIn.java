/*
 * Stand-in for the game (the Minecraft 1.21.11 client), a host program that is not rebuilt here.
 * DownloadHostsStub packs this class into the client jar it serves and names it as the version's
 * mainClass. It prints the arguments it got, the jars on its classpath and the -Dclarity.handoff
 * file, then exits with code 0.
 */
package dev.clarity.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class GameStandIn {
    public static void main(String[] args) {
        System.out.println("[Game stand-in] args: " + String.join(" ", args));
        List<String> jars = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            jars.add(Path.of(entry).getFileName().toString());
        }
        System.out.println("[Game stand-in] classpath: " + String.join(" ", jars));
        String handoff = System.getProperty("clarity.handoff", "");
        System.out.println("[Game stand-in] clarity.handoff: " + (handoff.isEmpty() ? "-"
                : handoff + (Files.isRegularFile(Path.of(handoff)) ? " (file present)" : " (file missing)")));
    }
}
