/*
 * Checks an 18-character identity number in a fixed order and returns the code of the first check
 * that fails: emptiness, length, characters, birth date, then the check character.
 */
package com.brarero.broodon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks an 18-digit resident identity card number. isCorrect() gives 0 when the number is valid,
 * 1 empty, 2 bad length, 3 illegal characters, 4 bad birth date, 5 bad check digit.
 */
public class IdCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	private String idCard;

	public IdCard(String idCard) {
		this.idCard = idCard;
	}

	public int isCorrect() {
		if (idCard == null || idCard.length() == 0) {
			return 1;
		}
		if (idCard.length() != 18) {
			return 2;
		}
		// Passing this guarantees that the first 17 characters are digits, which the checksum loop
		// relies on.
		if (!idCard.matches("\\d{17}[0-9Xx]")) {
			return 3;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Characters 6 to 13 hold yyyyMMdd. Strict parsing rejects dates such as 19990230 instead
		// of rolling them into March.
		format.setLenient(false);
		try {
			Date birth = format.parse(idCard.substring(6, 14));
			if (birth.after(new Date()) || birth.before(format.parse("19000101"))) {
				return 4;
			}
		} catch (ParseException e) {
			return 4;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted digit sum modulo 11 picks the index into CHECK_CODES: remainder 0 needs '1'
		// and remainder 2 needs 'X'. A lowercase x is accepted as well.
		if (Character.toUpperCase(idCard.charAt(17)) != CHECK_CODES[sum % 11]) {
			return 5;
		}
		return 0;
	}
}
