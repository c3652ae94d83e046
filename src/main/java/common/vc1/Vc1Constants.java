/*
 * Holds VC-1 constants as interface fields, which are implicitly public, static and final:
 * start-code bytes, the PTYPE_SKIP value, and lookup tables read by index. The frame-rate and
 * profile tables are filled by private static helpers when the interface initializes, and each
 * helper leaves some slots at their default value.
 */
package common.vc1;

public interface Vc1Constants
{
    byte B0 = (byte)0x00;
    byte B1 = (byte)0x01;

    byte PICTURE_START = (byte)0x0D;
    byte ENTRY_POINT_START = (byte)0x0E;
    byte SEQUENCE_START = (byte)0x0F;

    /**
     * Each row is a width, height pair read by its index, and rows 0 and 14 are both 0:0.
     */
    int[][] ASPECT_RATIO = {
        {
            0, 0
        },

        {
            1, 1
        },

        {
            12, 11
        },

        {
            10, 11
        },

        {
            16, 11
        },

        {
            40, 33
        },

        {
            24, 11
        },

        {
            20, 11
        },

        {
            32, 11
        },

        {
            80, 33
        },

        {
            18, 11
        },

        {
            15, 11
        },

        {
            64, 33
        },

        {
            160, 99
        },

        {
            0, 0
        }
    };

    int[] FRAME_RATE_NUMERATORS = frameRateNumerators();

    private static int[] frameRateNumerators()
    {
        // Index 0 is left at 0. For example, numerator index 3 over denominator index 2 gives
        // 30000/1001, about 29.97.
        int[] result = new int[8];
        result[1] = 24000;
        result[2] = 25000;
        result[3] = 30000;
        result[4] = 50000;
        result[5] = 60000;
        result[6] = 48000;
        result[7] = 72000;
        return result;
    }

    int[] FRAME_RATE_DENOMINATORS = frameRateDenominators();

    private static int[] frameRateDenominators()
    {
        // Index 0 stays 0, so only indexes 1 and 2 give a usable denominator.
        int[] result = new int[3];
        result[1] = 1000;
        result[2] = 1001;
        return result;
    }

    int PTYPE_SKIP = 15;

    String[] PROFILE_NAMES = profileNames();

    private static String[] profileNames()
    {
        // Index 2 is never set and stays null.
        String[] result = new String[4];
        result[0] = "Simple";
        result[1] = "Main";
        result[3] = "Adv";
        return result;
    }
}
