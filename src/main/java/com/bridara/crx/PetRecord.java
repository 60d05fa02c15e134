/*
 * Holds one pet's record as fixed-width text fields plus a few integers, and stores it as a
 * 272-byte file named by an eight-character key. Setters and getters pad or cut each text field to
 * its width through padTo, so toString lays out the 119-character comma-separated record that
 * parseRecord later cuts apart by fixed offsets. saveFile picks a key when none is set, creates
 * the folder and hands the stream to writeBinary, while loadFile checks the size and hands the
 * stream to readBinary. For version 1.1 both paths pass the record through
 * CharScrambler.applyXorMask with 111, and version 1.0 stores it as is.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.zip.DataFormatException;

@SuppressLint("SimpleDateFormat")
final class PetRecord {
	// Character sequences defining gender male female
	private static String MALE_CODE = "M";
	/**
	 * sexCode compares with the literal letters 'M' and 'W', so a change to these codes must be
	 * mirrored there.
	 */
	private static String FEMALE_CODE = "W";

	private long serial = 0L;
	private String name = null;
	private String chipNumber = null;
	/**
	 * A single space is the unknown sex, which sexCode maps to 0 and setSexFromCode writes for
	 * code 0.
	 */
	private String sex = " ";
	private String birthDate = null;
	private int weight = 0;
	private int height = 0;
	private String coat = null;
	private String owner = null;
	private int score = 0;
	private int rank = 0;
	private int grade = 0;
	private String location = null;
	/**
	 * Names both the file, through StoragePaths.getPathForId, and the folder, through
	 * getRecordingPath; setFileKey pads it to 8, but loadFile and generateFileKey store it as
	 * given.
	 */
	private String fileKey = null;

	/**
	 * Adds whitespace to pad to a specific length.
	 * Or truncate to specific length if current is longer.
	 */
	private static String padTo(String value, int desiredLength) {
		// A null value counts as empty, so padTo(null, 3) gives three spaces.
		if (value == null) {
			value = "";
		}
		if (value.length() != desiredLength) {
			StringBuilder sb = new StringBuilder(value);
			int diff = desiredLength - value.length();
			// A negative diff means the value is too long, so "Bellamy" cut to 4 gives "Bell",
			// while "Rex" padded to 5 gets two trailing spaces.
			if (diff < 0) {
				sb.setLength(desiredLength);
			} else {
				for (int i = 0; i < diff; i++) {
					sb.append(' ');
				}
			}
			value = sb.toString();
		}
		return value;
	}

	static boolean fileExists(String key) {
		String path = StoragePaths.getPathForId(key);
		File f = new File(path);
		return f.exists();
	}

	private static int parseIntOrZero(String value) {
		value = value.trim();
		int result = 0;
		// A blank field yields 0 rather than a NumberFormatException, but any other non-numeric
		// text still throws.
		if (value.length() != 0) {
			result = Integer.parseInt(value);
		}
		return result;
	}

	private void parseRecord(String sRecord) {
		// The offsets follow toString's layout with one comma between fields: name 0-26, comma at
		// 27, chip 28-42, sex 44, birth date 46-55, and so on up to the key at 111-118, so the
		// string needs at least 119 chars or substring throws.
		this.name = sRecord.substring(0, 27);
		this.chipNumber = sRecord.substring(28, 43);
		this.sex = sRecord.substring(44, 45);
		this.birthDate = sRecord.substring(46, 56);
		this.weight = parseIntOrZero(sRecord.substring(57, 60).trim());
		this.height = parseIntOrZero(sRecord.substring(61, 64).trim());
		this.coat = sRecord.substring(65, 67);
		this.owner = sRecord.substring(68, 88);

		this.score = parseIntOrZero(sRecord.substring(89, 91).trim());
		this.rank = parseIntOrZero(sRecord.substring(92, 97).trim());
		this.grade = parseIntOrZero(sRecord.substring(98, 99).trim());
		this.location = sRecord.substring(100, 110);
		this.fileKey = sRecord.substring(111, 119);
	}

	static String randomId() {
		Random rand = new Random();
		char[] value = new char[8];
		for (int i = 0; i < 8; i++) {
			// The shift and mask keep 15 bits, 0 to 32767, and % 35 maps that to 0..34, so each
			// char is a digit or a letter from A to Y.
			int character = ((rand.nextInt()>>16)&0x7FFF) % 35;
			if (character < 10) {
				value[i] = (char)(character+'0');
			} else {
				value[i] = (char)(character+'A'-10);
			}
		}
		return new String(value);
	}

	int ageInYears(Date curDate) {
		// Stays -1 when no birth date is set or it does not parse as yyyy-MM-dd.
		int age = -1;
		if (birthDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date bDate;
			try {
				bDate = sdf.parse(birthDate);
				Calendar cDate = new GregorianCalendar();
				Calendar cBirthDate = new GregorianCalendar();
				// A null date means the current time.
				if (curDate == null) {
					cDate.setTime(new Date());
				} else {
					cDate.setTime(curDate);
				}
				cBirthDate.setTime(bDate);

				int yearsBetween = 0;
				int monthsDiff = 0;

				// Subtract a year until the birthday's month and day are reached. Born on June 15,
				// checked on June 14 ten years later, this gives 9.
				if (cDate.get(Calendar.MONTH) * 32 + cDate.get(Calendar.DAY_OF_MONTH)
						< cBirthDate.get(Calendar.MONTH) * 32 + cBirthDate.get(Calendar.DAY_OF_MONTH)) {
					monthsDiff = -1;
				}

				yearsBetween = cDate.get(Calendar.YEAR) - cBirthDate.get(Calendar.YEAR) + monthsDiff;
				age = yearsBetween;
			} catch (ParseException e) {
				//ignore
			}
		}
		return age;
	}

	/**
	 * Restores the same defaults as the field initialisers, so a reused instance carries nothing
	 * over from an earlier record.
	 */
	void reset() {
		this.serial = 0L;
		this.name = null;
		this.chipNumber = null;
		this.sex = " ";
		this.birthDate = null;
		this.weight = 0;
		this.height = 0;
		this.coat = null;
		this.owner = null;
		this.score = 0;
		this.rank = 0;
		this.grade = 0;
		this.location = null;
		this.fileKey = null;
	}

	void setWeight(int value) {
		this.weight = value;
	}

	void setSerial(long value) {
		this.serial = value;
	}

	void readBinary(InputStream is, long fileSize) throws IOException, DataFormatException {
		// The whole file must arrive in one read call, so a short read is reported as a format
		// error even if more bytes remain.
		byte[] bytes = new byte[(int)fileSize];

		if (is.read(bytes) != fileSize) {
			throw new DataFormatException();
		}

		// convert to char array
		char[] chars = new char[(int)((fileSize/2)-1)];

		// Bytes 0 and 1 are skipped, since writeBinary's encoder puts a byte-order mark there, and
		// each later pair is a little-endian char, so 0x43,0x00 gives 'C'. For 272 bytes that
		// makes 135 chars: 4 for the tag, 4 for the version, 8 for the key and 119 for the record.
		for(int pos = 0; pos < (fileSize/2)-1; pos++) {
			// Masking stops a negative signed byte from spreading its sign into the other half of
			// the char.
			chars[pos] = (char)((bytes[(2*pos)+2] & 0x00FF) + ((bytes[(2*pos)+2+1] * 256) & 0xFF00) );
		}

		CharBuffer fileData = CharBuffer.wrap(chars);

		// check file type
		char[] temp = new char[4];
		fileData.get(temp);

		if (!new String(temp).equals("CRXP")) {
			throw new DataFormatException();
		}

		int protocolVersion = 0;

		// check protocol version
		fileData.get(temp);

		// Only V1.0 and V1.1 are accepted, and the version only decides whether the record is
		// masked.
		if (new String(temp).equals("V1.0")) {
			protocolVersion = 0;
		} else if (new String(temp).equals("V1.1")) {
			protocolVersion = 1;
		} else {
			throw new DataFormatException();
		}

		// skip file key
		fileData.get(new char[8]);

		// read DataOut
		temp = new char[119];
		fileData.get(temp);

		if (protocolVersion != 0) {
			// XOR obfuscation
			CharScrambler.applyXorMask(temp, 111);
		}

		// parseRecord overwrites every text and number field except serial, and takes fileKey from
		// the record's last 8 chars, not from the header key skipped above.
		parseRecord(new String(temp));
	}

	void writeBinary(OutputStream os, int protocolVersion) throws IOException {
		// Holds the 272 bytes a full record needs: a 2-byte mark, 16 header chars and 119 record
		// chars, at two bytes per char.
		byte[] bytes = new byte[500];

		ByteBuffer fileData = ByteBuffer.wrap(bytes);
		fileData.order(ByteOrder.LITTLE_ENDIAN);

		// UnicodeLittle is little-endian UTF-16 with a leading byte-order mark, which is why
		// readBinary starts reading at byte 2.
		Charset charset = Charset.forName("UnicodeLittle");

		// write header
		switch (protocolVersion) {
		case 0: // write header V1.0
			fileData.put(charset.encode("CRXP" + "V1.0" + getFileKey()));
			break;
		case 1: // write header V1.1
			fileData.put(charset.encode("CRXP" + "V1.1" + getFileKey()));
			break;
		}

		// write DataOut
		String fileContent = toString();
		char[] temp = fileContent.toCharArray();

		if (protocolVersion == 1) {
			// XOR obfuscation
			CharScrambler.applyXorMask(temp, 111);
		}

		// Each char goes out low byte first, the order in which readBinary rebuilds it.
		for(char ch : temp){
			fileData.put((byte)ch);
			fileData.put((byte)(ch>>8));
		}

		// Only the bytes actually filled are written, not the whole buffer.
		os.write(bytes, 0, fileData.position());
	}

	public void setName(String name) {
		this.name = padTo(name, 27);
	}

	long getSerial() {
		return serial;
	}

	void setHeight(int value) {
		this.height = value;
	}

	public void setChipNumber(String chipNumber) {
		this.chipNumber = padTo(chipNumber, 15);
	}

	public String getName() {
		return padTo(name, 27);
	}

	public void setScore(int score) {
		this.score = score;
	}

	void setSex(String sex) {
		this.sex = padTo(sex, 1);
	}

	public String getChipNumber() {
		return padTo(chipNumber, 15);
	}

	void setRank(int rank) {
		this.rank = rank;
	}

	void setBirthDate(String birthDate) {
		this.birthDate = padTo(birthDate, 10);
	}

	String getSex() {
		return padTo(sex, 1);
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	void setCoat(String coat) {
		this.coat = padTo(coat, 2);
	}

	String getBirthDate() {
		return padTo(birthDate, 10);
	}

	void setSexFromCode(int value) {
		switch (value) {
		case 0:
			this.sex = " ";
			break;
		case 1:
			this.sex = MALE_CODE;
			break;
		case 2:
			this.sex = FEMALE_CODE;
			break;
		// Codes outside 0 to 2 leave sex unchanged.
		default:
			break;
		}
	}

	void setOwner(String owner) {
		this.owner = padTo(owner, 20);
	}

	int getWeight() {
		return weight;
	}

	void setLocation(String location) {
		this.location = padTo(location, 10);
	}

	public boolean saveFile(int fileVersion) {
		boolean result = true;

		// The key has to exist first, because both the folder and the file name are derived from
		// it.
		if (fileKey == null || fileKey.trim().length() == 0) {
			generateFileKey();
		}

		// If the folder cannot be made, opening the stream throws FileNotFoundException, which is
		// an IOException, so the method returns false.
		getFolder().mkdirs();
		String fileName = StoragePaths.getPathForId(this.fileKey);

		File file = new File(fileName);

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			writeBinary(out, fileVersion);
		} catch (IOException e) {
			// The partly written file is left in place.
			result = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					// Nothing to do here. We're closing the stream.
				}
			}
		}

		return result;
	}


	int getHeight() {
		return height;
	}

	void setFileKey(String fileKey) {
		this.fileKey = padTo(fileKey, 8);
	}

	String getCoat() {
		return padTo(coat, 2);
	}

	String getOwner() {
		return padTo(owner, 20);
	}

	void loadFile(String fileKey) throws IOException, DataFormatException {
		// Kept as given, unpadded, until parseRecord replaces it with the key stored in the
		// record.
		this.fileKey = fileKey;
		String fileName = StoragePaths.getPathForId(this.fileKey);
		File file = new File(fileName);

		FileInputStream in = null;

		try {
			in = new FileInputStream(file);

			// Only exactly 272 bytes are accepted, the size writeBinary produces for a 119-char
			// record.
			long fileSize = file.length();
			// check file-size
			if (fileSize != 272) {
				throw new DataFormatException();
			}

			readBinary(in, 272);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Nothing to do here. We're closing the stream.
				}
			}
		}
	}

	public int getScore() {
		return score;
	}

	int getRank() {
		return rank;
	}

	public int getGrade() {
		return grade;
	}

	String getLocation() {
		return padTo(location, 10);
	}

	String getFileKey() {
		return padTo(fileKey, 8);
	}

	int sexCode() {
		// Any letter other than M or W, including the space default, maps to 0.
		int result = 0;
		if (sex.charAt(0) == 'M') {
			result = 1;
		} else if (sex.charAt(0) == 'W') {
			result = 2;
		}
		return result;
	}

	void generateFileKey() {
		// Replaces any existing key, so a file already saved stays under its old name.
		fileKey = randomId();
	}

	public String getFilePath() {
		return StoragePaths.getPathForId(this.fileKey);
	}

	File getFolder() {
		return new File(StoragePaths.getRecordingPath(fileKey));
	}

	@Override
	public String toString() {
		// The field widths add up to 107 and the 12 commas bring the total to 119 chars, as long
		// as each number fits its width: weight and height up to 999, score 99, rank 99999 and
		// grade 9.
		return String.format("%-27s,%-15s,%1s,%10s,%3d,%3d,%-2s,%-20s,%2d,%5d,%1d,%10s,%8s", getName(),
				getChipNumber(), getSex(), getBirthDate(), getWeight(), getHeight(), getCoat(), getOwner(),
				getScore(), getRank(), getGrade(), getLocation(), getFileKey());
	}
}
