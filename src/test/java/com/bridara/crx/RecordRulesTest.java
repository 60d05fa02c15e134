/*
 * Exercises the patient record and recording file formats, the patient search and a checksum,
 * building PetRecord and Recording objects through the static helpers and then reading files back
 * from disk. pet builds an unsaved record, saved writes a recording to disk, and rejects asserts
 * that a binary record fails to parse. Files are found again by file key and 14-digit stamp, so
 * tests that reuse one key and stamp overwrite the same file. The search test opens the database
 * with DbHelper.open and ends with release.
 */
package com.bridara.crx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.DataFormatException;

/** The file and database rules the patient and recording jobs rest on. */
public class RecordRulesTest extends AppTest {
	/**
	 * Fills only name, chip number and file key, and nothing is written until a caller saves; the
	 * search test passes a null key for rows that live only in the database.
	 */
	static PetRecord pet(String name, String code, String key) {
		PetRecord p = new PetRecord();
		p.setName(name);
		p.setChipNumber(code);
		p.setFileKey(key);
		return p;
	}

	/**
	 * The stamp is parsed before save so the file lands under the patient's key and that stamp;
	 * loadFromDir later finds it again from the same two values.
	 */
	static Recording saved(PetRecord p, String stamp, int seconds, String comment) throws Exception {
		Recording r = new Recording(p);
		r.parseDateTime(stamp);
		r.setSeconds(seconds);
		r.comment = comment;
		r.save();
		return r;
	}

	/**
	 * Passes the full array length as the size, and fail() runs if readBinary returns without
	 * throwing DataFormatException.
	 */
	static void rejects(byte[] bytes) throws Exception {
		try {
			new PetRecord().readBinary(new ByteArrayInputStream(bytes), bytes.length);
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void petRecordLayoutReadsBackFromV10AndV11Files() throws Exception {
		// The name has 31 characters, so toString's 27-character name column shows the cut.
		PetRecord p = pet("A name longer than twenty-seven", "12 345", "KEY00001");
		p.setSexFromCode(1);
		p.setBirthDate("2015-04-09");
		p.setWeight(5);
		p.setHeight(40);
		p.setCoat("Dr");
		p.setOwner("Otitis");
		p.setScore(3);
		p.setRank(12345);
		p.setGrade(7);
		p.setLocation("Room 2");
		String record = p.toString();
		// Columns are fixed width: name 27, chip 15, owner 20, location 10, with numbers
		// right-aligned. The whole line is 119 characters, which in UTF-16LE are the 238 bytes
		// read from offset 34.
		assertEquals("A name longer than twenty-s,12 345         ,M,2015-04-09,  5, 40,Dr,Otitis              , 3,12345,7,Room 2    ,KEY00001",
				record);
		for (int version = 0; version < 2; version++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.writeBinary(out, version);
			byte[] bytes = out.toByteArray();
			// 272 = 2 leading bytes + a 32-byte header of 16 UTF-16 characters (magic, version
			// digit, key) + the 238-byte record.
			assertEquals(272, bytes.length);
			assertEquals("CRXPV1." + version + "KEY00001", new String(bytes, 2, 32, StandardCharsets.UTF_16LE));
			// V1.1 masks the record
			assertEquals(version == 0, record.equals(new String(bytes, 34, 238, StandardCharsets.UTF_16LE)));
			PetRecord back = new PetRecord();
			back.readBinary(new ByteArrayInputStream(bytes), 272);
			// Both versions read back to the same text, so the V1.1 mask is undone on read.
			assertEquals(record, back.toString());
			assertEquals(1, back.sexCode());
			// Byte 16 is the low byte of header character 7, the version digit after CRXPV1., so
			// this turns the version into 2, which must be refused.
			bytes[16] = '2';
			rejects(bytes);
			// Byte 2 is the first magic character; the array still has the changed version byte,
			// and the next pass of the loop writes a fresh array.
			bytes[2] = 'X';
			rejects(bytes);
		}
		p.saveFile(0);
		// A saved file cut to 270 bytes, two short of the full length, must also be refused by
		// loadFile.
		Files.write(new File(p.getFilePath()).toPath(), new byte[270]);
		try {
			new PetRecord().loadFile("KEY00001");
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void ageCountsWholeYearsFromTheBirthDate() {
		PetRecord p = new PetRecord();
		// With no birth date set, -1 comes back even for a null reference time.
		assertEquals(-1, p.ageInYears(null));
		p.setBirthDate("2015-06-15");
		// GregorianCalendar months are zero-based, so 5 is June and 0 is January. The day before
		// the tenth birthday gives 9, the birthday itself gives 10, and the following January
		// still gives 10.
		assertEquals(9, p.ageInYears(new GregorianCalendar(2025, 5, 14).getTime()));
		assertEquals(10, p.ageInYears(new GregorianCalendar(2025, 5, 15).getTime()));
		assertEquals(10, p.ageInYears(new GregorianCalendar(2026, 0, 1).getTime()));
		// An empty birth date also yields -1.
		p.setBirthDate("");
		assertEquals(-1, p.ageInYears(null));
	}

	@Test
	public void headerFlagsGiveLengthAndFilterBackFromFile() throws Exception {
		PetRecord p = pet("Rex", "1", "KEY00001");
		// Covers every length with and without the filter; 8 seconds sets neither length bit.
		for (int seconds : new int[] { 8, 16, 32 }) {
			for (boolean filtered : new boolean[] { false, true }) {
				Recording r = new Recording(p);
				// Every case shares one stamp, so each save overwrites the file that the next load
				// reads.
				r.reset(p, filtered);
				r.parseDateTime("20240102030406");
				r.setSeconds(seconds);
				r.resetHeader();
				assertEquals(seconds, r.seconds);
				assertEquals(seconds == 16, (r.flags & 0x80000) != 0);
				assertEquals(seconds == 32, (r.flags & 0x100000) != 0);
				assertEquals(filtered, (r.flags & 0x400000) != 0);
				assertTrue((r.flags & 0x2000) != 0);
				r.save();
				Recording read = new Recording();
				read.loadFromDir("KEY00001", "20240102030406");
				// Loading restores both the flag word and the seconds, and rebuilding the header
				// from the loaded values must leave the flags as they were.
				assertEquals(r.flags, read.flags);
				assertEquals(seconds, read.seconds);
				read.resetHeader();
				assertEquals(r.flags, read.flags);
			}
		}
	}

	@Test
	public void bracketedCommentIsCleanedAndWrittenBack() throws Exception {
		PetRecord p = pet("Rex", "1", "KEY00001");
		// An unclosed bracket around fourteen comma-separated digits; loading returns the digits
		// joined without the bracket, commas or spaces.
		File file = new File(saved(p, "20240102030406", 16, "[1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4").getFilePath());
		// A closed bracket with letters is the contrast case and must come back untouched.
		saved(p, "20240103030406", 16, "[a, b] and more");
		byte[] before = Files.readAllBytes(file.toPath());
		Recording read = new Recording();
		read.loadFromDir("KEY00001", "20240102030406");
		assertEquals("12345678901234", read.comment.trim());
		byte[] after = Files.readAllBytes(file.toPath());
		// The first load rewrites the file with the cleaned comment.
		assertFalse(Arrays.equals(before, after));
		read.loadFromDir("KEY00001", "20240102030406");
		assertEquals("12345678901234", read.comment.trim());
		// Loading the already-cleaned file a second time leaves its bytes as they are.
		assertArrayEquals(after, Files.readAllBytes(file.toPath()));
		read.loadFromDir("KEY00001", "20240103030406");
		assertEquals("[a, b] and more", read.comment.trim());
	}

	@Test
	public void mergeNamesFileByKeyAndPutsPatientFirst() throws Exception {
		PetRecord p = pet("Bella", "300", "KEY00001");
		// The patient file is written at version 1, yet the merged file is expected to begin with
		// the version 0 layout.
		p.saveFile(1);
		List<String> paths = Arrays.asList(saved(p, "20240102030406", 8, "").getFilePath(),
				saved(p, "20240103030406", 16, "").getFilePath());
		// The merge writes a new file in the temp dir, named by the file key plus eight characters
		// from 0-9 and A-Y, with the .crm extension.
		File merged = new File(Recording.mergeFiles(paths));
		assertEquals(StoragePaths.getTempDir(), merged.getParent());
		assertTrue(merged.getName().matches("KEY00001_[0-9A-Y]{8}\\.crm"));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		p.writeBinary(expected, 0);
		// Expected content is the patient record first, then each recording file's bytes
		// unchanged, in list order.
		for (String path : paths) {
			expected.write(Files.readAllBytes(new File(path).toPath()));
		}
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(merged.toPath()));

		// With external storage unmounted, mergeFiles returns null instead of a path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Recording.mergeFiles(paths));
	}

	/**
	 * Column 1 holds the padded patient name, so it is trimmed. The cursor is closed here and
	 * callers get a plain list.
	 */
	static List<String> found(String keywords, int order) {
		List<String> names = new ArrayList<>();
		Cursor c = DbHelper.searchPatients(keywords, order);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.add(c.getString(1).trim());
		}
		c.close();
		return names;
	}

	@Test
	public void searchMatchesNameWordsAndCodesPerOrder() {
		DbHelper.open(RuntimeEnvironment.getApplication());
		// Each row is a name, a chip code and the stamp of its only recording, or null for none;
		// Zed has no recording.
		String[][] rows = { { "Lee.Ann", "11", "20240101000000" }, { "Bob", "1299", "20240301000000" },
				{ "anna Lee", "12 34", "20230101000000" }, { "Zed", "9", null } };
		for (String[] row : rows) {
			PetRecord p = pet(row[0], row[1], null);
			// Patients are saved without a file key and recordings go straight to the database, so
			// no files are involved.
			DbHelper.savePatient(p, true, 0);
			if (row[2] != null) {
				Recording r = new Recording(p);
				r.parseDateTime(row[2]);
				DbHelper.saveRecording(r, true, 0);
			}
		}
		// Order 0 sorts by name ignoring case, and an empty keyword lists everyone.
		assertEquals(Arrays.asList("anna Lee", "Bob", "Lee.Ann", "Zed"), found("", 0));
		// Matching ignores case and finds a word inside a name, as with Ann after the dot.
		assertEquals(Arrays.asList("anna Lee", "Lee.Ann"), found("ANN", 0));
		assertEquals(Arrays.asList("anna Lee", "Lee.Ann"), found("lee", 0));
		// Under order 0 a keyword also matches chip codes: 12 hits both 12 34 and 1299.
		assertEquals(Arrays.asList("anna Lee", "Bob"), found("12", 0));
		assertEquals(Arrays.asList("anna Lee", "Bob"), found("12", 1));
		// Order 1 matches codes: 12 3 keeps its space and hits only 12 34, while a name word finds
		// nothing.
		assertEquals(Arrays.asList("anna Lee"), found("12 3", 1));
		assertEquals(Arrays.asList(), found("ann", 1));
		// Order 1 sorts codes as text, so 11 < 12 34 < 1299 < 9.
		assertEquals(Arrays.asList("Lee.Ann", "anna Lee", "Bob", "Zed"), found("", 1));
		// Order 2 puts the patient with the latest recording first and the one with none last, and
		// it matches on names.
		assertEquals(Arrays.asList("Bob", "Lee.Ann", "anna Lee", "Zed"), found("", 2));
		assertEquals(Arrays.asList("Lee.Ann", "anna Lee"), found("ann", 2));
		DbHelper.release();
	}

	@Test
	public void fileExistsOnlyChecks() throws Exception {
		PetRecord p = pet("Rex", "1", "KEY00001");
		p.saveFile(1);
		File recording = new File(saved(p, "20240102030406", 8, "").getFilePath());
		assertTrue(PetRecord.fileExists("KEY00001") && Recording.fileExists("KEY00001", "20240102030406"));
		// The checks neither create nor remove files: both files still exist afterwards, and an
		// unknown key or stamp reports false.
		assertTrue(new File(p.getFilePath()).exists() && recording.exists());
		assertFalse(PetRecord.fileExists("KEY00002") || Recording.fileExists("KEY00001", "20240103030406"));
	}

	@Test
	public void trailingBlockHoldsHeightThenWeight() throws Exception {
		PetRecord p = pet("Rex", "1", "KEY00001");
		p.setWeight(20);
		p.setHeight(50);
		Recording r = new Recording(p);
		r.parseDateTime("20240102030406");
		r.setPatientInfo(p, 7);
		r.save();
		byte[] bytes = Files.readAllBytes(new File(r.getFilePath()).toPath());
		// The last eight bytes are two little-endian ints, height then weight; the two values
		// differ, so a swap would show.
		ByteBuffer block = ByteBuffer.wrap(bytes, bytes.length - 8, 8).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(50, block.getInt());
		assertEquals(20, block.getInt());
	}

	@Test
	public void frameChecksumIsUnsigned32Bit() {
		InvertedCrc32 crc = new InvertedCrc32();
		crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
		// The checksum of the nine ASCII digits is compared as a long.
		assertEquals(0x2dfd2d88L, crc.getValue());
	}
}
