/*
 * Turns byte arrays into other bytes and back with two passes per byte: swapping its high and low
 * nibbles, then XORing it with a key byte, and doing both in reverse order to decrypt. The key
 * byte comes from two 16-character strings, each repeated or cut to length; one has its even-index
 * bytes nibble-swapped, the other its odd-index bytes. setPriv and setPubl must both run before
 * encrypt or decrypt, which the constructor does.
 */
package com.pridara.pra_vender.database.cripto;

public class PVCrypt {

    private String priv;
    private String publ;

    /**
     * Key bytes read by position 0 to 15, so each must hold at least 16 bytes.
     */
    private byte[] rpriv;
    private byte[] rpubl;

    public PVCrypt() {

        xgnib((byte) 0xf0);
        xgnib((byte) 0x0f);
        xgnib((byte) 0x8f);
        xgnib((byte) 0xf8);

        setPriv("privada");
        setPubl("publica");

        String txclaro = "este \u00e9 um texto claro seguido de letras e n\u00famero: abcdefghijklmnopqrstuvwxyz 1234567890 ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        byte[] claro = txclaro.getBytes();
        byte[] obs = encrypt(claro);
        byte[] cla = decrypt(obs);
        String txcla = new String(cla);
    }

    public void setPubl(String publ) {

        // Repeats the input until it has at least 16 characters, then cuts it to 16, for example
        // "abc" becomes "abcabcabcabcabca". An empty input never grows, so the loop never ends; a
        // null input is concatenated as the text "null".
        this.publ = "";
        do {
            this.publ = this.publ + publ;
        } while (this.publ.length() < 16);

        if (this.publ.length() > 16)
            this.publ = this.publ.substring(0, 16);

        rpubl = xgsel(this.publ, true).getBytes();
    }

    public void setPriv(String priv) {

        this.priv = "";
        do {
            this.priv = this.priv + priv;
        } while (this.priv.length() < 16);

        if (this.priv.length() > 16)
            this.priv = this.priv.substring(0, 16);

        // The private key has its odd-index bytes nibble-swapped, the public key its even-index
        // ones.
        rpriv = xgsel(this.priv, false).getBytes();
    }

    public byte[] encrypt(byte[] claro) {

        byte[] b = claro.clone();
        // Starts above 15, so the first pass resets it to 0; key positions then cycle 0 to 15.
        int isn = 20;
        byte sn;

        for (int ix = 0; ix < b.length; ix++) {

            // Swap first, then XOR; decrypt undoes them in the opposite order.
            b[ix] = xgnib(b[ix]);

            if (isn >= 16)
                isn = 0;

            sn = (byte) (rpriv[isn] ^ rpubl[isn]);

            b[ix] = (byte) (b[ix] ^ sn);

            isn++;
        }

        return b;
    }

    public byte[] decrypt(byte[] claro) {

        byte[] b = claro.clone();
        int isn = 20;
        byte sn;

        for (int ix = 0; ix < b.length; ix++) {

            if (isn >= 16)
                isn = 0;

            sn = (byte) (rpriv[isn] ^ rpubl[isn]);

            // XOR before the swap, the reverse of encrypt, so decrypt(encrypt(x)) gives back x.
            b[ix] = (byte) (b[ix] ^ sn);

            b[ix] = xgnib(b[ix]);

            isn++;
        }

        return b;
    }

    // xchange the upper and lower nibble of a byte.
    private byte xgnib(byte b) {
        // Example: 0x8f gives 0xf0 from the low nibble moved up and 0x08 from the high nibble
        // moved down, so the result is 0xf8. The 0x0f mask drops bits copied in by the signed
        // shift.
        return (byte) (((byte) (((int) b & 0x0f) << 4)) | ((byte) (((int) b & 0xf0) >> 4) & 0x0f));
    }

    // swap char selected by Pari or Impari
    private String xgsel(String txt, boolean par) {

        byte[] b = txt.getBytes();

        // The loop is bounded by the number of characters, not bytes.
        for (short ix = 0; ix < txt.length(); ix++) {
            if (par) {
                if (ix % 2 == 0) {
                    b[ix] = xgnib(b[ix]);
                }
            } else {
                if (ix % 2 != 0) {
                    b[ix] = xgnib(b[ix]);
                }
            }
        }

        return new String(b);
    }
}
