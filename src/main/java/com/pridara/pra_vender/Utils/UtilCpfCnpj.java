package com.pridara.pra_vender.Utils;

/**
 * Brazilian CPF check.
 */
public class UtilCpfCnpj {

    /**
     * Takes the CPF with or without its mask ("123.456.789-09"); anything that is not 11 digits,
     * has all digits equal or wrong check digits gives false. Never throws.
     */
    public static boolean isValidCPF(String cpf) {
        if (cpf == null) {
            return false;
        }
        String digits = cpf.replaceAll("[.\\-\\s/]", "");
        if (!digits.matches("\\d{11}")) {
            return false;
        }
        if (digits.matches("(\\d)\\1{10}")) {
            return false;
        }
        int[] d = new int[11];
        for (int i = 0; i < 11; i++) {
            d[i] = digits.charAt(i) - '0';
        }
        return d[9] == checkDigit(d, 9) && d[10] == checkDigit(d, 10);
    }

    /**
     * Check digit over the first length digits, with weights length+1 down to 2.
     */
    private static int checkDigit(int[] d, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += d[i] * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
