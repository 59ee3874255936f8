package vxg.lotto.ont.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static vxg.lotto.ont.utils.SystemUtils.PlayerHardwareInfoCPU.*;
import static vxg.lotto.ont.utils.SystemUtils.PlayerHardwareInfoCPUCapabilities.*;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
    private static void check(String cpuinfo, SystemUtils.PlayerHardwareInfoCPU cpu,
                              SystemUtils.PlayerHardwareInfoCPUCapabilities caps) {
        SystemUtils.getCPUInfo(cpuinfo);
        assertEquals(cpu, SystemUtils.cpu);
        assertEquals(caps, SystemUtils.cpucaps);
    }

    @Test // issue 6: only ARMv7 without NEON reads as ARMV7 lacking Neon (the refused case)
    public void onlyArmv7WithoutNeonIsRefused() {
        check("processor\t: 0\nCPU architecture: 7\nFeatures\t: half thumb fastmult vfp edsp neon\n", ARMV7, Neon);
        check("processor\t: 0\nFeatures\t: swp half thumb fastmult vfp edsp thumbee vfpv3 vfpv3d16 tls\nCPU architecture: 7\n", ARMV7, None);
        check("processor\t: 0\nFeatures\t: fp asimd evtstrm aes crc32 cpuid\nCPU architecture: 8\n", OTHER, None);
        check("processor\t: 0\nvendor_id\t: GenuineIntel\nflags\t\t: fpu sse2 avx\n", OTHER, None);
    }
}
