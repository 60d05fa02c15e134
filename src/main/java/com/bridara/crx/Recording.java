/*
 * Holds one stored ECG recording and converts it to and from its file layout. buildHeader writes a
 * UTF-16 text prefix, the nine header characters and the masked 41-character comment. writeTo then
 * appends the natively Huffman-coded samples and a trailing field block. readStream reverses this,
 * calling parseFlags on the header before decoding, because the decoder needs the seconds and
 * sample rate it derives. load and loadFromDir read a file and, when parseComment flagged the
 * comment, overwrite its header in place through writeHeaderFile.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;

import com.bridara.crx.LeadConfig.LeadSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.DataFormatException;

@SuppressLint("SimpleDateFormat")
final class Recording 
{
	/**
	 * Default-pattern formatter used only for the display text built in updateDateText; file names
	 * use the fixed yyyyMMddHHmmss form instead.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat();
	/**
	 * initHeader derives [0..3] and parseFlags uses [4] to choose the layout; reset fills all nine
	 * with spaces, so a built recording uses the ' ' layout.
	 */
	private final char[] header = new char[9];
	private final char[] commentChars = new char[41];
	
	PetRecord patient;
	private int sessionNumber;
	private int slot;
	private int reserved;
	private int height;
	private int weight;
	
	int flags;
	int seconds;
	int sampleRate;
	private long offset = -1;			// -1 until set through setOffset.
	private Date dateTime = null; 		// null after reset, until a date is parsed or set to now.
	private String dateTimeText = "";	
	String comment = "";
	/**
	 * Coding mode for DspNative: 2 for EINTHOVEN and NEHB, 8 otherwise; it is set in initHeader
	 * and again before decoding in readStream.
	 */
	private int codeMode;
	private boolean needsRewrite = true;
	LeadConfig.LeadSystem leadType = LeadConfig.LeadSystem.THORAX;
	private boolean filtered = true;
	private boolean secondFilter = false;
	/**
	 * dataLength and checksum come from the 8 bytes after the header; buildHeader writes checksum
	 * back unchanged, while writeTo computes its own length.
	 */
	private int dataLength = 0;
	private int checksum = 0;
	
	Recording(PetRecord patient)
	{
		this.patient = patient;
		reset(this.patient, true);
	}

	Recording()
	{
		this.patient = new PetRecord();
		reset(this.patient, true);
	}

	/**
	 * Concatenates recording files into one temp file that starts with a patient block. For a
	 * first path dir/abc_123.crm the output is tmpDir/abc_<randomId>.crm and the patient block
	 * comes from dir/abc.crm. Returns null when external storage is not mounted; an empty list
	 * throws on get(0).
	 */
	static String mergeFiles(List<String> filenames) throws IOException, DataFormatException
    {
        String path = null;
        OutputStream out = null;
        InputStream in = null;
        if (StoragePaths.isExternalStorageMounted()) {
            String tmpDir = StoragePaths.getTempDir();
            File file = new File(tmpDir);
            file.mkdirs();
            byte[] buf = new byte[1024];
            String firstPath = filenames.get(0);
            try
            {
                int lastSeparator = firstPath.lastIndexOf(File.separator);
                int lastUnderscore = firstPath.lastIndexOf('_');
                int lastPoint = firstPath.lastIndexOf('.');
                path = tmpDir + File.separator + firstPath.substring(lastSeparator + 1, lastUnderscore + 1) + PetRecord.randomId() + firstPath.substring(lastPoint, firstPath.length());
                file = new File(path);
                out = new FileOutputStream(file);

                file = new File(firstPath.substring(0, lastUnderscore) + firstPath.substring(lastPoint, firstPath.length()));
                in = new FileInputStream(file);
                int size;
                PetRecord patientOut = new PetRecord();
                // The patient data is taken from the first 272 bytes of the patient file and
                // written out before any recording bytes.
                patientOut.readBinary(in, 272L);
                patientOut.writeBinary(out, 0);

                for (String filename : filenames)
                {
                    file = new File(filename);
                    // Closing here releases the patient file on the first pass and the previous
                    // recording after that; each recording is then copied whole in 1024-byte
                    // chunks.
                    in.close();
                    in = new FileInputStream(file);
                    while ((size = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, size);
                    }
                }
            }
            finally
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
        }
        return path;
    }

	/**
	 * Overwrites only the leading header and checksum bytes of an existing file and keeps the
	 * coded data after them. Because buildHeader calls initHeader, header[0..3] are derived again
	 * from the current fields rather than copied from what was read.
	 */
	private void writeHeaderFile(File f) throws IOException
    {
    	RandomAccessFile rf = new RandomAccessFile(f, "rw");
    	rf.seek(0);
    	ByteBuffer buf = buildHeader();
    	rf.write(buf.array(), 0, buf.position());
    	rf.close();
    }
	
	private void writeTo(OutputStream out) throws IOException
	{
		int codedLength;
		ByteBuffer buf = buildHeader();
		byte[] retBuf = buf.array();
		// The coded samples go in after a 4-byte gap, which the next line fills with their length
		// plus the 24-byte trailing block. codedLength is taken as the count of coded bytes. Everything must
		// fit in the 131072-byte buffer.
		codedLength = DspNative.HuffmanCode(codeMode, seconds, retBuf, buf.position()+4);
		buf.putInt(codedLength + 24);
		buf.position(buf.position() + codedLength);
		// The six ints match the HD03 branch of readStream in order: tag, sessionNumber, slot,
		// reserved (written as zero), height and weight; together they are the 24 bytes counted
		// above.
		buf.putInt(858801224);		// block tag "HD03"
		buf.putInt(sessionNumber);
		buf.putInt(slot);
		buf.putInt(0);
		buf.putInt(height);
		buf.putInt(weight);
		out.write(retBuf, 0, buf.position());
	}
	
	static boolean fileExists(String patientID, String dateTime)
	{
		File file = new File(StoragePaths.getFilePathWithSuffix(patientID, dateTime));
		return file.exists();
	}

	/**
	 * Detects a comment stored as a bracketed list: '[' followed by at least 14 characters joined
	 * by ", ". For "[a, b, c, ..." it drops the bracket and every ", " to give "abc...", and marks
	 * the file for rewriting.
	 */
	private String parseComment(String comment)
	{
		needsRewrite = false;
		if (comment.matches("^\\[.(, .){13}.*"))
		{
			needsRewrite = true;
			comment = comment.replaceFirst("^\\[", "").replaceAll(", ", "");
		}
		return comment;
	}
	
	/**
	 * Rounds dateTime down to an even second, so 12:00:37 becomes 12:00:36. The rounded value
	 * replaces dateTime, so getDateStamp and file names use it as well.
	 */
	private void updateDateText()
	{
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(dateTime);
    	int second = cal.get(Calendar.SECOND);
    	cal.set(Calendar.SECOND, second/2*2);
    	dateTime = cal.getTime();
    	dateTimeText = formatter.format(dateTime);
	}

	/**
	 * Derives header[0..3] from leadType, seconds and the filter settings so that parseFlags can
	 * read them back; header[4] is left as it is. For THORAX at 16 bits this gives 'B' + 3 = 'E'
	 * and '4', which parseFlags turns back into 16 bits at 500.
	 */
	private void initHeader()
	{
		// coding mode handed to the native codec
    	codeMode = (leadType == LeadSystem.EINTHOVEN || leadType == LeadSystem.NEHB) ? 2 : 8;
		
		char fileType = 'A';
		if(leadType == LeadSystem.THORAX)
			fileType = 'B';
		else if(leadType == LeadSystem.FRANK)
			fileType = 'C';
		else if(leadType == LeadSystem.NEHB)
			fileType = 'J';
		
		// Recordings shorter than 32 seconds shift the letter by three, so 'B' becomes 'E'.
		if(seconds < 32) fileType += 3;
		header[0] = fileType;

		// parseFlags reads this digit divided by 3: '4' gives 1 and so 16 seconds, '7' gives 2 and
		// 32 seconds, and '1' gives 0 and 8 seconds.
		char pcb = '0';
		if(seconds == 16){
			pcb += 4;
		}else if(seconds == 32){
			pcb += 7;
		}else{
			pcb += 1;
		}

		header[1] = pcb;

		// With '0' here, the ' ' layout in parseFlags adds none of the 0x800000 lead flags.
		header[2] = '0';

		// header[3] encodes the filter settings
		if (filtered)
		{
			// parseFlags reads these back as follows: '3' and '5' set 0x400000, which becomes
			// filtered = true, and '4' and '5' set 0x200000.
			if (secondFilter)
				header[3] = '5';
			else
				header[3] = '3';

		} 
		else
		{
			if (secondFilter)
				header[3] = '4';
			else
				header[3] = '1';
		}

		commentChars[30] = (char) 0;
	}
	
	/**
	 * Decodes header[0..4] into flags. It then derives seconds (0x80000 gives 16, 0x100000 gives
	 * 32, else 8) and sampleRate (0x80000000 gives 250, 0x20000000 gives 1000, else 500). flags
	 * and leadType start over on every call.
	 */
	private void parseFlags()
	{
		int lead = 0, code, code2, type, ampli, temp, range;
		
		// flags is rebuilt on each call. A header[4] of ' ', '-', '*' or '~' includes bit 0x1 and
		// takes the first branch below; '!' and '^' include 0x40; any other character takes the
		// last branch.
		flags = 0;
		leadType = LeadSystem.THORAX;
		// header[4] selects the file layout
		if(header[4] == ' '){
			flags |= 0x1;				
			lead = header[2];
			// Only the ' ' layout reads header[2]. Any character other than '0' adds 0x800000 plus
			// one class bit: 0x1000000 for '#', 0x4000000 for lowercase letters, 0x2000000 for
			// everything else.
			if(lead != '0'){
				flags |= 0x800000;
				if(lead == '#')
					flags |= 0x1000000;
				else if('1' <= lead && lead <= '9')
					flags |= 0x2000000;
				else if('A' <= lead && lead <= 'Z')
					flags |= 0x2000000;
				else if('a' <= lead && lead <= 'z')
					flags |= 0x4000000;
				else
					flags |= 0x2000000;
			}
		}
		else if(header[4] == '-'){
			flags |= 0x3;
		}
		else if(header[4] == '*'){
			flags |= 0x21;
		}
		else if(header[4] == '~'){
			flags |= 0x23;
		}
		else if(header[4] == '!'){
			flags |= 0x40;
		}
		else if(header[4] == '^'){
			flags |= 0x42;
		}
		if((flags & 0x1) != 0){
			// Letters count from 'A' and digits from '0'. For letters, code/9 picks a group: group
			// 1 adds 0x8000000, and any group above 0 is reduced mod 9. For example, 'E' gives 4,
			// and 'M' gives 12, which is group 1 and code 3.
			code = header[0];
			if(code >= 65){
				code -= 65;
				type = code / 9;
				if(type > 0){
					if(type == 1){
						flags |= 0x8000000;
					}
					code = code % 9;	
				}
			}
			else
				code -= 48;

			// code mod 3 picks the amplitude bit and code/3 picks the rate bit. 'E' (4) gives
			// 0x8000 and 0x40000000, so sampleRate stays 500; code 0 gives 0x80000000, which means
			// 250.
			temp = code / 3;
			if((code - temp * 3) == 0){
				if((flags & 0x8000000) == 0)
					flags |= 0x4000;
			}
			else if((code - temp * 3) == 1){
					flags |= 0x8000;
			}
			else
				flags |= 0x10000;
			
				if(code / 3 == 0) flags |= 0x80000000;
				else if(code / 3 == 1) flags |= 0x40000000;
				else flags |= 0x20000000;
			// header[1] is read as a digit. A remainder mod 3 of 0 adds 0x20000 and of 2 adds
			// 0x40000; a quotient of 1 or 2 gives the 16- or 32-second bit.
			code2 = header[1] - 48;
			
			code = code2 / 3;
			if((code2 - code * 3) == 0)
				flags |= 0x20000;
			else if((code2 - code * 3) == 2)
				flags |= 0x40000;

			if(code == 1)
				flags |= 0x80000;
			else if(code == 2)
				flags |= 0x100000;

			if(!(header[3] == ' ' || header[3] == 'A')){ // Got filter information
				flags |= 0x2000;
				if(header[3] == '3' || header[3] == '5')
					flags |= 0x400000;
				if(header[3] == '4' || header[3] == '5')
					flags |= 0x200000;
			}
		}
		else if((flags & 0x40) != 0){
			// This layout never sets 0x80000 or 0x100000, so seconds always ends up as 8.
			flags |= 0x2000; 
			// The letter offset packs three values: bit 0 adds 0x20, (code/2)%3 is the amplitude
			// and (code/2)/3 is the lead, with an extended range above 7. For 'I' the code is 8:
			// no 0x20, temp 4, ampli 1 (0x8000) and lead 1 (0x20000000), so sampleRate becomes
			// 1000.
			code = header[0] - 65;
			if(code < 0) code = 0;
			if((code&1)!=0)
				flags |= 0x20;
			temp = code/2;
			ampli = temp%3;
			type = temp/3;
			if(type <= 7){
				range = 0;
				lead = type;
			}else{
				type -= 7;
				if(type <= 7)
					lead = type;
				range = 1;
			}
			if(lead == 4){
					lead = 7;
			}
			if( ampli == 0){
				if(range != 0)
					flags |= 0x8000000;
				else
					flags |= 0x4000;
			}
			else if(ampli == 1){
					flags |= 0x8000;
			}
			else
				flags |= 0x10000;

				if(lead == 0) flags |= 0x10000000;
				else if(lead == 1) flags |= 0x20000000;
				else if(lead == 2) flags |= 0x40000000;
				else if(lead == 3) flags |= 0x80000000;
				else if(lead == 5) flags |= 0x100;
				else if(lead == 6) flags |= 0x200;
				else if(lead == 7) flags |= 0x400;
				else flags |= 0x40000000;
		}
		else{ // remaining layouts carry the lead in header[4]
			// Each symbol sets one bit, so '>' and ';' also select 16 and 32 seconds through
			// 0x80000 and 0x100000.
			flags |= 0x800;
			lead = header[4];
			if(lead == '@'){
				flags |= 0x1000;
			}
			else if(lead == '|'){
				flags |= 0x10000;
			}
			else if(lead == ':'){
				flags |= 0x2000;
			}
			else if(lead == '+'){
				flags |= 0x4000;
			}
			else if(lead == '"'){
				flags |= 0x20000;
			}
			else if(lead == '<'){
				flags |= 0x40000;
			}
			else if(lead == '>'){
				flags |= 0x80000;
			}
			else if(lead == ']'){
				flags |= 0x2000000;
			}
			else if(lead == ';'){
				flags |= 0x100000;
			}
			else if(lead == '%'){
				flags |= 0x200000;
			}
			else if(lead == '\''){
				flags |= 0x400000;
			}
			else if(lead == '='){
				flags |= 0x800000;
			}
			else if(lead == '['){
				flags |= 0x1000000;
			}
			else if(lead == '{'){
				flags |= 0x4000000;
			}
			else if(lead == '}'){
				flags |= 0x8000000;
			}
			else
				flags |= 0x8000;//no lead information
		}		
		if((flags & 0x80000) != 0)
			seconds = 16;
		else if((flags & 0x100000) != 0)
			seconds = 32;
		else
			seconds = 8;
		sampleRate = 500;
		if((flags & 0x80000000) != 0)
			sampleRate = 250;
		else if((flags & 0x20000000) != 0)
			sampleRate = 1000;

		// A header with filter information sets filtered either way. Without it, filtered keeps the
		// value from reset or earlier.
		if((flags & 0x1) != 0 && (flags & 0x2000) != 0)
			filtered = (flags & 0x400000) != 0;
	}
	
	/**
	 * Returns a 131072-byte little-endian buffer positioned after the checksum, leaving room for
	 * writeTo to append the coded data. "UnicodeLittle" encodes with a two-byte byte order mark,
	 * which readStream skips. With an 8-character file key and a 14-character stamp this gives 2 +
	 * 60 text bytes, 18 header bytes and 82 comment bytes, which are the 162 bytes readStream
	 * reads.
	 */
	private ByteBuffer buildHeader()
	{
		initHeader();
		byte[] bytes = new byte[131072];
		ByteBuffer out = ByteBuffer.wrap(bytes);
		out.order(ByteOrder.LITTLE_ENDIAN);
		out.put(Charset.forName("UnicodeLittle").encode("CRXRV1.1" + patient.getFileKey() + getDateStamp()));
        for (char headerChar : header) {
            out.put((byte) headerChar);
            out.put((byte) (headerChar >> 8));
        }
        // The comment is cut or space-padded to exactly 41 characters before masking, so a
        // 50-character comment loses its last 9.
        for (int i = 0; i < commentChars.length; i++) {
            commentChars[i] = i < comment.length() ? comment.charAt(i) : ' ';
        }
		CharScrambler.applyXorMask(commentChars, commentChars.length);
        for (char ch : commentChars) {
            out.put((byte) ch);
            out.put((byte) (ch >> 8));
        }
		out.putInt(checksum);
		return out;
	}
	
	/**
	 * Any short read, wrong magic or version, or a length outside 0..available() throws
	 * DataFormatException. Returns in.available() after reading; in header-only mode the coded
	 * data is left unread in the stream.
	 */
	int readStream(InputStream in, boolean isHeaderOnly) throws IOException, DataFormatException
	{
		byte[] checkBuf = new byte[162]; // read data from ECG file
		if (in.read(checkBuf) != checkBuf.length)
			throw new DataFormatException();
		int index = 0;

		// skip the two-byte byte order mark, then decode little-endian UTF-16
		char[] buffer = new char[checkBuf.length/2 - 1];
		for (index = 0; index < buffer.length; index++)
			buffer[index] = (char) ((checkBuf[index*2 + 2] & 0xff) + (checkBuf[index*2 + 2 + 1] * 256 & 0xff00));

		CharBuffer inBuf = CharBuffer.wrap(buffer);
		buffer = new char[4];

		inBuf.get(buffer);
		if(!new String(buffer).equals("CRXR"))		//CRXR
			throw new DataFormatException();

		buffer = new char[4];
		inBuf.get(buffer);
		int protocolVersion;
		// V1.0 files keep the comment unmasked; V1.1, which buildHeader always writes, masks it.
		switch (new String(buffer)) {
			case "V1.0":
				protocolVersion = 0;
				break;
			case "V1.1":
				protocolVersion = 1;
				break;
			default:
				throw new DataFormatException();
		}

		buffer = new char[8];
		inBuf.get(buffer);
		patient.setFileKey(new String(buffer));

		buffer = new char[14];
		inBuf.get(buffer);
		parseDateTime(new String(buffer));

		inBuf.get(header);
		inBuf.get(commentChars);

		if (protocolVersion != 0)
			CharScrambler.applyXorMask(commentChars, commentChars.length);

		comment = new String(commentChars);
		comment = parseComment(comment);
		// Must run before decoding, since it sets the seconds and sampleRate passed to the
		// decoder.
		parseFlags();

		checkBuf = new byte[8];
		if (in.read(checkBuf) != checkBuf.length)
			throw new DataFormatException();

		ByteBuffer checkBB = ByteBuffer.wrap(checkBuf);
		checkBB.order(ByteOrder.LITTLE_ENDIAN);
		checksum = checkBB.getInt();
		dataLength = checkBB.getInt();
		if(!isHeaderOnly) {
			if (dataLength < 0 || dataLength > in.available())
				throw new DataFormatException();
			byte[] dataBuff = new byte[dataLength];
			if(in.read(dataBuff) != dataBuff.length)
				throw new DataFormatException();
			ByteBuffer in2 = ByteBuffer.wrap(dataBuff);
			in2.order(ByteOrder.LITTLE_ENDIAN);
			codeMode = (leadType == LeadSystem.EINTHOVEN || leadType == LeadSystem.NEHB) ? 2 : 8;
			// The decoder returns the offset where the coded samples end, and any bytes after it
			// hold the trailing block. sampleRate is then set back to 500 whatever the header
			// gave.
			index = DspNative.HuffmanDeCode(codeMode, seconds, sampleRate, filtered, dataBuff, 0);		//Do Huffman code decompress
			sampleRate = 500;
			if(dataBuff.length - index > 4)
			{
				in2.position(index);
				// trailing block tags "HD00" to "HD03" carry increasing sets of fields
				int flag = in2.getInt();
				if ((flag == 808469576)
						|| (flag == 825246792)
						|| (flag == 842024008)
						|| (flag == 858801224))
				{
					// Each later tag adds fields to the previous tag's set: session number first,
					// then slot, then reserved, then height and weight.
					sessionNumber = in2.getInt();
					if ((flag == 825246792)
							|| (flag == 842024008)
							|| (flag == 858801224))
					{
						    slot = in2.getInt();
					}
					if ((flag == 842024008)
							|| (flag == 858801224))
					{
					    reserved = in2.getInt();
					}
					if (flag == 858801224)
					{
						height = in2.getInt();
						// Values outside 30..300 for height, or 3..300 for weight, are stored as
						// 0, so a height of 25 becomes 0.
						if ((height < 30) || (height > 300))
						{
							height = 0;
						}
						weight = in2.getInt();
						if ((weight < 3) || (weight > 300))
						{
							weight = 0;
						}
					}
				}
			}
        }
		
		return in.available();
	}	
	
	long getOffset()
	{
		return offset;
	}
	
	void setSeconds(int seconds)
	{
		this.seconds = seconds;
	}
	
	void setOffset(long offset)
	{
		this.offset  = offset;
	}
	
	/**
	 * Fills the fields written in the trailing block. height and weight come from the given
	 * record, not from this.patient, and slot comes from CardiaxActivity.encodedVersion.
	 */
	void setPatientInfo(PetRecord patient, int serialNumber)
	{
		sessionNumber = serialNumber;
		slot = CardiaxActivity.encodedVersion;
		reserved = 0;
		height = patient.getHeight();
		weight = patient.getWeight();
	}
	
	/**
	 * Returns the per-recording fields to their defaults (16 seconds at 500, no date, empty
	 * comment, space-filled header and comment chars). leadType, flags, codeMode and needsRewrite
	 * are left unchanged.
	 */
	void reset(PetRecord patient, boolean isFiltered)
	{
		offset = -1;
		this.patient = patient;
		dateTime = null;
		dateTimeText = "";
		comment = "";
		filtered = isFiltered;
		secondFilter = false;
		seconds = 16;
		sampleRate = 500;
		dataLength = 0;
		checksum = 0;
		Arrays.fill(header, ' ');
		Arrays.fill(commentChars, ' ');
		sessionNumber = 0;
		slot = 0;
		reserved = 0;
		height = 0;
		weight = 0;
	}
	
	/**
	 * Parses a yyyyMMddHHmmss stamp and rounds it in updateDateText; on a ParseException the
	 * recording takes the current time instead of failing.
	 */
	void parseDateTime(String source)
	{
		try{
			dateTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(source);
			updateDateText();
		} catch (ParseException e) {
			setNow();
		}
	}
	
	/**
	 * Copies "Demo!" into commentChars[25..29], then takes the comment from the whole 41-character
	 * array, trailing spaces included. With false, the comment is still replaced by the current
	 * contents of commentChars.
	 */
	public void setDemoMode(boolean inDemoMode)
	{
		if (inDemoMode) {
    		char[] demo = new char[] { 'D','e','m','o','!' };
			System.arraycopy(demo, 0, commentChars, 30-demo.length, demo.length);
		}
		comment = new String(commentChars);
	}
	
	void setNow()
	{
		dateTime = new Date();
		updateDateText();
	}	
	
	/**
	 * Reads only the header, so no samples are decoded. The input stream is closed before any
	 * header rewrite opens the same file.
	 */
	void loadFromDir(String patientID, String dateTime) throws IOException, DataFormatException
	{
		File file = new File(StoragePaths.getFilePathWithSuffix(patientID, dateTime));
		InputStream in = new FileInputStream(file);
		try {
			readStream(in, true);
		} finally {
			in.close();
		}
		if (needsRewrite) {
			writeHeaderFile(file);
			needsRewrite = false;
		}
	}
	
	String getDateStamp()
	{
		return dateTime == null ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(dateTime);
	}
	
	String getDateTimeText()
	{
		return dateTimeText;
	}
	
	public String getFilePath()
	{
        return StoragePaths.getFilePathWithSuffix(patient.getFileKey(), getDateStamp());
    }


	/**
	 * Sets THORAX, derives header[0..3] and parses them back, so flags, seconds and sampleRate
	 * match what a saved file would give.
	 */
	void resetHeader()
	{
		leadType = LeadSystem.THORAX;
		initHeader();
		parseFlags();
	}


	/**
	 * Creates the patient folder, then writes the whole file at the path built from the file key
	 * and date stamp, replacing any existing file; an error while closing is ignored.
	 */
	public void save() throws IOException
    {
        patient.getFolder().mkdirs();        
		String path = StoragePaths.getFilePathWithSuffix(patient.getFileKey(), getDateStamp());
        File modFile = new File(path);

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(modFile);
			writeTo(out);
		}
        finally
        {
        	if (out != null) {
				try
				{
					out.close();
				}
				catch(IOException ignored) {
				}
			}
        }
    }


	/**
	 * Full read including decoding, followed by the same header rewrite as loadFromDir.
	 */
	void load() throws IOException, DataFormatException
	{
		File file = new File(StoragePaths.getFilePathWithSuffix(patient.getFileKey(), getDateStamp()));
		InputStream in = new FileInputStream(file);
		try {
			readStream(in, false);
		} finally {
			in.close();
		}
		if (needsRewrite) {
			writeHeaderFile(file);
			needsRewrite = false;
		}
    }
		
	/**
	 * A NullPointerException while building the path is caught, and the call then does nothing.
	 */
	public void delete()
	{
		try{
			File ecgFile = new File(StoragePaths.getFilePathWithSuffix(patient.getFileKey(), getDateStamp()));
			ecgFile.delete();
		}catch(NullPointerException ignored){
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Recording [mPatient.mID=" + patient.getSerial() + ", mDateTime=" + getDateStamp() + ", mType=" + leadType + ", mComment=" + comment + "]";
	}

}
