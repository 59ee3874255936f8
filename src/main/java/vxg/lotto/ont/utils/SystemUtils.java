/*
 * Classifies the device CPU from /proc/cpuinfo into two static fields that other code reads after
 * getCPUInfo has run. The parsing sits in the string overload so it can be given text directly.
 */
package vxg.lotto.ont.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SystemUtils {
    public enum PlayerHardwareInfoCPU { ARMV7, OTHER }
    public enum PlayerHardwareInfoCPUCapabilities { Neon, None }

    /**
     * These hold OTHER and None until getCPUInfo is called.
     */
    public static PlayerHardwareInfoCPU cpu = PlayerHardwareInfoCPU.OTHER;
    public static PlayerHardwareInfoCPUCapabilities cpucaps = PlayerHardwareInfoCPUCapabilities.None;

    /**
     * Reads this device's /proc/cpuinfo. An unreadable file counts as OTHER without capabilities.
     */
    public static void getCPUInfo() {
        String text = "";
        try {
            text = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        getCPUInfo(text);
    }

    /**
     * ARMV7 when a "CPU architecture" line says 7, Neon when a "Features" line lists "neon".
     */
    static void getCPUInfo(String cpuinfo) {
        // Reset first so that a call never keeps a result from an earlier text.
        cpu = PlayerHardwareInfoCPU.OTHER;
        cpucaps = PlayerHardwareInfoCPUCapabilities.None;
        for (String line : cpuinfo.split("\n")) {
            // The limit of 2 keeps any further colons inside the value.
            String[] kv = line.split(":", 2);
            if (kv.length < 2)
                continue;
            String key = kv[0].trim();
            // Padding with spaces makes " neon " match only the whole word: "swp half neon vfpv3"
            // becomes " swp half neon vfpv3 " and matches, while a lone "neonx" would not.
            String value = " " + kv[1].trim() + " ";
            if (key.equals("CPU architecture") && value.trim().equals("7"))
                cpu = PlayerHardwareInfoCPU.ARMV7;
            if (key.equals("Features") && value.contains(" neon "))
                cpucaps = PlayerHardwareInfoCPUCapabilities.Neon;
        }
    }
}
