/*
 * Reads an NFC tag once, at construction, and turns it into a position report. The constructor
 * records the scan time, tag id and tech list. If the tag exposes Ndef, it walks the cached NDEF
 * message's Text and URI records for a "geo:lat,lon" location and a "name:" value. Apart from the
 * constructor, no method writes the fields. hasLocation then picks the output form: getLocation
 * builds an Android Location, and getSentenceFields gives degree-minute fields with UTC date and
 * time. buildCommand joins those fields into an FRCMD line passed to MessageEncoder.frameCommand;
 * without a location it sends the tag id as the strongest beacon instead.
 */
package app.alert;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.mellalio.MessageEncoder;

public class NfcTagLocation {
	
	/**
	 * Indexed by a nibble value 0 to 15 in bytesToHex.
	 */
	protected static final char[] hexDigits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	/**
	 * Trimmed text after "name:"; a later name record replaces it only while it is still null or
	 * empty.
	 */
	private String name=null;
	
	private byte[] tagId=null;
	/**
	 * Latitude and longitude stay null until a geo record passes the near-zero check; both are set
	 * together.
	 */
	private Double latitude=null;
	private Double longitude=null;
	/**
	 * Wall-clock milliseconds at construction; getLocation rejects values below its fixed cutoff.
	 */
	private long scanTime=0;
	
	private Ndef ndef=null;
	private boolean pending=false;
	/**
	 * True when the tag lists no Ndef tech or Ndef.get failed; hasLocation then returns false
	 * unless forceLocation is set.
	 */
	private boolean noNdef=false;
	private boolean hasNdefTech = false;
	private boolean forceLocation=false;
	/**
	 * True when the cached message is missing or holds no records.
	 */
	private boolean emptyRecords=false;
	private ArrayList<String> techList=new ArrayList<String>();
	
	/**
	 * Returns upper-case hex, two characters per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF"; null
	 * gives null and an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		if(bytes==null) {return null;}
		if(bytes.length==0) {return "";}
		char[] hex = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			// Masking makes the byte unsigned, so (byte)0xFF becomes 255 and indexes 15 and 15
			// instead of going negative.
			int b = bytes[i] & 255;
			hex[i * 2] = hexDigits[b >>> 4];
			hex[i * 2 + 1] = hexDigits[b & 15];
		}
		return new String(hex);
	}
	
	/**
	 * Throws IllegalArgumentException for a null tag; NDEF parse failures are logged and leave
	 * name and location unset.
	 */
	public NfcTagLocation(Tag tag) {
		
		if(tag==null) {throw new IllegalArgumentException("Tag was null");}
		
		this.scanTime =System.currentTimeMillis();
		this.tagId=tag.getId();
		for(String c : tag.getTechList()) {
			techList.add(c);
		}
		// An NdefFormatable-only tag counts as having NDEF tech but no readable NDEF data, so no
		// records are read from it.
		if(techList.contains("android.nfc.tech.Ndef")) {
			this.hasNdefTech=true;
			this.noNdef=false;
		} else if(techList.contains("android.nfc.tech.NdefFormatable")) {
			this.hasNdefTech=true;
			this.noNdef=true;
		} else {
			this.hasNdefTech=false;
			this.noNdef=true;
		}
		
		if(!noNdef) {
			try {
					
				// A null result or any exception here is treated the same way: the tag is marked
				// as having no NDEF.
				ndef = Ndef.get(tag);
			} catch (Throwable e) {
				android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation error reading ndef data: "+e.getMessage());
				ndef=null;
			}
			
			if(ndef==null) { noNdef=true; return;} 
			
			// The cached message is the one read when the tag was discovered, so no tag I/O
			// happens here.
			NdefRecord[] records = ndef.getCachedNdefMessage()==null ? null : ndef.getCachedNdefMessage().getRecords();
			// Treating a missing message as zero records lets the check below handle both cases
			// alike.
			if(records==null) {records=new NdefRecord[0];}
			
			if(records==null || records.length==0) {
				this.emptyRecords=true;
			} else { 
				this.emptyRecords=false;
			
				// take the first usable location and the first name found in the records
				for(int i=0; i<records.length; i++) {
					String data=parseRecord(records[i]);
					if(data==null) {continue;}
					else {
						// Each record string is tried as a geo location first; only when that
						// parse yields no pair is it checked for a "name:" prefix.
						double[] loc = parseGeoLocation(data);
						if(loc.length==2) {
							// E.g. "geo:0.0002,0.0005" sums to 0.0007, under 0.001, so it is
							// dropped and the loop moves on.
							if(Math.abs(loc[0])+Math.abs(loc[1])<0.001) {
								android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation to prevent errors absolute geographic 0,0 is not allowed! Ignoring "+data);
							} else if(this.latitude==null) {
							
								this.latitude=loc[0];
								this.longitude=loc[1];
								
								// Stops early once both a location and a non-empty name are known;
								// otherwise the loop continues looking for whichever is still
								// missing.
								if(name!=null && name.length()>0) {return;}
							}
						} else {
							// E.g. "name:  Hall B " yields "Hall B".
							if(data.startsWith("name:") && (name==null || name.length()==0)) {
								this.name=data.substring(5).trim();
								
								if(hasLocation()) {return;}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Compares hex ids; two tags without ids both yield "NO ID" and so compare equal.
	 */
	public boolean sameIdAs(NfcTagLocation other) {
		if(other==null) {return false;}
		else if(other.getTagIdHex()==null || other.getTagIdHex().length()==0) {return false;}
		else {
			return getTagIdHex().equals(other.getTagIdHex());
		}
	}
	
	
	public String getTagIdHex() {
		if(getTagId()==null || getTagId().length==0) {return "NO ID";}
		else {return bytesToHex(getTagId());}
	}
	
	/**
	 * Returns null when there is no location or when scanTime is below the fixed millisecond
	 * cutoff.
	 */
	public Location getLocation() {
		if(!this.hasLocation()) {android.util.Log.w("w4s:NfcLocation","w4s:NfcLocationgetLocation: this does not include a location return null"); return null;}
		else if(this.scanTime<1722470400000L) {android.util.Log.w("w4s:NfcLocation", "w4s:NfcLocationgetLocation. Scantime is not set or set do distant past (minimum is August 1st 2024)"); return null;}
		else {
			
			// build the Location of a network fix (horizontal accuracy 2 m) at the tag's position
			Location l=new Location(LocationManager.NETWORK_PROVIDER);
	        // The elapsed-realtime stamp is taken at call time, while setTime below uses the scan
	        // time.
	        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	        l.setAccuracy(2f);
	        l.setLatitude(this.latitude);
	        l.setLongitude(this.longitude);
	        l.setTime(this.scanTime);
	        
	        return l;
		} 
	}
	
	
	
	/**
	 * Example: payload {0x02, 'e', 'n', 'H', 'i'} has bit 0x80 clear, so the encoding is UTF-8;
	 * the language code length is 2; the text starts at offset 3 with length 2, giving "Hi". An
	 * empty payload throws, which parseRecord catches.
	 */
	public static String parseTextRecord(NdefRecord record) throws UnsupportedEncodingException {
		byte[] payload = record.getPayload();
		// status byte: high bit selects the encoding, low bits hold the language code length
		String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
		int languageCodeLength = payload[0] & 0077;
		String text = new String(payload, languageCodeLength + 1,
	        payload.length - languageCodeLength - 1, textEncoding);
	     
		return text;
	}
	
	/**
	 * NdefRecord.toUri expands the well-known URI prefix code, so a URI record holding a geo URI
	 * comes back as a string starting with "geo:". Any error is logged and null is returned.
	 */
	public static String parseUriRecord(NdefRecord record) {
		try {
			Uri uri=record.toUri();
			if(uri==null) {return null;}
			else {return uri.toString();}
		} catch (Throwable t) {
			android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation error on NdefRecord.toUri: "+t.getMessage());
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Only TNF_WELL_KNOWN records of type Text or URI produce a string; every other record yields
	 * null and is skipped by the constructor.
	 */
	private String parseRecord(NdefRecord record) {
		if(record==null) {return null;}
		else if(record.getTnf()!=NdefRecord.TNF_WELL_KNOWN) {return null;}
		else {
			
			if(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
				try {
					
					return parseTextRecord(record);
				} catch (Throwable t) {
					android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation error parsing type T NFC Record: "+t.getMessage());
					return null;
				}
			} else if(Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
				return parseUriRecord(record);
				
			} else {
				android.util.Log.w("w4s:NfcLocation", "w4s:NfcLocation currently only Record Types Text and URI are supported");
				return null;
			}
		}
	}
	
	
	
	
	/**
	 * Returns a length-2 array {lat, lon} on success and a length-0 array otherwise. E.g. "geo:
	 * 52.5, 13.4" loses its spaces, then its prefix, and splits into 52.5 and 13.4. "geo:1,2,3"
	 * has three parts and fails, and "geo:1,2?z=3" fails in parseDouble.
	 */
	public static double[] parseGeoLocation(String toParse) {
		double[] ret = new double[0];
		if(toParse==null) {android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation String is null!"); return ret;}
		toParse =toParse.replace(" ", "");
		android.util.Log.d("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation try to parse String: "+toParse);
		if(!toParse.startsWith("geo:")) {android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation only geo: Strings will parse!"); return ret;}
		// This removes every occurrence of "geo:", not only the leading one.
		toParse=toParse.replace("geo:", "");
		String[] tmp = toParse.split(",");
		if(tmp.length!=2) {
			
			android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation error splitting lat,lon! Parts = "+tmp.length); 
			
			for(String tmpS : tmp) {
				android.util.Log.d("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation split="+tmpS);
			}
			
			return ret;
		} else {
			try {
				ret = new double[2];
				ret[0]=Double.parseDouble(tmp[0]);
				ret[1]=Double.parseDouble(tmp[1]);
				android.util.Log.w("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation sucess. Lat = "+ret[0]+" Lon = "+ret[1]);
				android.util.Log.w("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation FROM. Lat = "+tmp[0]+" Lon = "+tmp[1]);
			} catch (Throwable t) {
				android.util.Log.e("w4s:NfcLocation", "w4s:NfcLocation tryParseLocation parsing error: "+toParse+" could not be parsed to [lat],[lon] ! : "+t.getMessage());
				// Resetting to an empty array keeps a half-filled pair from being returned when
				// the second value fails to parse.
				ret = new double[0];
			}
		}
		return ret;
	}
	
	/**
	 * Returns ten fields: latitude as ddmm.mmmmmm, N/S, longitude, E/W, three empty fields, the
	 * date as ddMMyy, the time as HHmmss.SSS and a constant "1". Without a location, fields 0 to 6
	 * are empty and the date and time come from the current clock instead of the scan time.
	 */
	public String[] getSentenceFields() {
		
		String[] ret = new String[10];
		
		SimpleDateFormat dateSdf = new SimpleDateFormat("ddMMyy");
		// Both formatters use UTC, so the output does not depend on the device time zone.
		dateSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat timeSdf = new SimpleDateFormat("HHmmss.SSS");
		timeSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		if(!this.hasLocation()) {
			for(int i=0; i<8; i++) {
				ret[i]="";
			}
			ret[7]=dateSdf.format(new Date());
			ret[8]=timeSdf.format(new Date());
			ret[9]="1";
			return ret;
		}
		
		// US symbols force "." as the decimal separator; the pattern pads minutes to two integer
		// digits.
		NumberFormat nf = new java.text.DecimalFormat("00.000000", new java.text.DecimalFormatSymbols(Locale.US));
		
		// degrees followed by decimal minutes
		ret[1]=latitude<0 ? "S" : "N";
		double lat = Math.abs(latitude);
		double latDegrees = Math.floor(lat);
		double latMinutes = lat-latDegrees; 
		latMinutes *=60;
		// E.g. latitude -33.5 gives "S", 33 degrees and 0.5*60 = 30 minutes, so "3330.000000";
		// longitude 8.25 gives "E" and "0815.000000".
		ret[0]=String.format("%02d",((int)latDegrees))+nf.format(latMinutes);
		
		ret[3]=longitude<0 ? "W" : "E";
		double lon = Math.abs(longitude);
		
		double lonDegrees = Math.floor(lon);
		double lonMinutes = lon-lonDegrees; 
		lonMinutes *=60;
		ret[2]=String.format("%02d",((int)lonDegrees))+nf.format(lonMinutes);
		
		ret[4]="";
		ret[5]="";
		ret[6]="";
		
		ret[7]=dateSdf.format(new Date(this.getScanTime()));
		ret[8]=timeSdf.format(new Date(this.getScanTime()));
	
		ret[9]="1";
		return ret;
	}
	
	public long getScanTime() {
		return scanTime;
	}
	public byte[] getTagId() {
		return tagId;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * With a location the line is "FRCMD,_#gateid#_,_SendMessage,," followed by the ten sentence
	 * fields, then NfcID and optionally NfcName. Without one, the positional fields are left
	 * empty, only the current date and time are filled, and StrongestBeaconID carries the tag id.
	 */
	public String buildCommand() {
		
		String[] tSent = getSentenceFields();
		
		StringBuilder sb = new StringBuilder();
		if(this.hasLocation()) {
			sb.append("FRCMD,");
			sb.append("_#gateid#_,");
			sb.append("_SendMessage,");
			sb.append(",");
			sb.append(tSent[0]).append(",");
			sb.append(tSent[1]).append(",");
			sb.append(tSent[2]).append(",");
			sb.append(tSent[3]).append(",");
			sb.append(tSent[4]).append(",");
			sb.append(tSent[5]).append(",");
			sb.append(tSent[6]).append(",");
			sb.append(tSent[7]).append(",");
			sb.append(tSent[8]).append(",");
			sb.append(tSent[9]).append(",");
			sb.append("NfcID=").append(this.getTagIdHex());
			if(this.name!=null && this.name.length()>0) {
				// The name is cleaned so that a comma or control character in it cannot shift or
				// add command fields.
				sb.append(",").append("NfcName=").append(commandFieldValue(this.name));
			}
		} else {
			sb.append("FRCMD,");
			sb.append("_#gateid#_,");
			sb.append("w4nIndoorCmd,");
			sb.append(",,,,,,,,");
			sb.append(tSent[7]).append(",");
			sb.append(tSent[8]).append(",");
			sb.append(",StrongestBeaconID=");
			sb.append(this.getTagIdHex());
		}
		
		return MessageEncoder.frameCommand(sb.toString());
		
	}
	
	/**
	 * Replaces each comma and ISO control character with a space, e.g. "A,B\n" becomes "A B ".
	 */
	private static String commandFieldValue(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			out.append(c==',' || Character.isISOControl(c) ? ' ' : c);
		}
		return out.toString();
	}
	
	/**
	 * Uses the same near-zero threshold as the constructor, so a 0,0 position never counts as a
	 * location.
	 */
	public boolean hasLocation() {
		if(forceLocation || !noNdef) {
			return (latitude!=null && longitude!=null &&
					(Math.abs(latitude)+Math.abs(longitude))>0.001);
		} else {
			return false;
		}
	}
	
	/**
	 * A null logTag falls back to the class tag; the final no-NDEF message always uses the class
	 * tag.
	 */
	public void logDetails(String logTag) {
		if(logTag==null) {logTag="w4s:NfcLocation";}
		android.util.Log.d(logTag, logTag+" NFC: ID="+this.getTagIdHex()+" Name="+(name==null || name.length()==0 ? " no name" : name)+" Location= "+(this.hasLocation() ? latitude+","+longitude : " no location in data"));
		
		for(String s : techList) {
			android.util.Log.d(logTag, logTag+" avail tech: "+s);
		}
		
		if(ndef==null) {
			android.util.Log.d("w4s:NfcLocation", "w4s:NfcLocation nfc tag has no valid ndef format (must have at least one record)");
		}
	}	
	
}
