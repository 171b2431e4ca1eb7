/*
 * Formats, parses and measures times for the app, with unit labels held in fields so durations
 * read as "2 hrs" or "2h". Its clock is the device clock plus dbDateDiffMs, an offset loaded from
 * preferences at construction and changed only through updateDbDateDiff, which also saves it.
 * nowMillis and the now() family of aliases all read the clock through utcTimestamp, so they
 * include that offset and refresh lastClockMillis. Formatting funnels into formatDate2 with
 * Locale.UK patterns and parsing into parseDate2 or parseDateUtc, which turn failures into a
 * substitute text or null. Most remaining public methods are thin aliases that pick a pattern, a
 * null text or a duration style.
 */
package app.database;

import android.content.SharedPreferences;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


public class  DateUtils {
	public String dayAbbrev ;
	public String dayLabel ;
	public String daysLabel ;
	public String hourAbbrev ;
	public String hourLabel ;
	public String hoursLabel ;
	public String minuteAbbrev ;
	public String minuteLabel ;
	public String minutesLabel ;
	public String secondAbbrev;
	public String secondLabel ;
	public String secondsLabel ;
	public String msAbbrev ;
	public final String[] versionNames;

    /**
     * Milliseconds added to the device clock by currentTimestamp, timestampPlus and utcTimestamp;
     * persisted under the preference key "dbDateDiffms".
     */
    public long dbDateDiffMs = 0;
    /**
     * When updateDbDateDiff last passed its once-a-day check; starts at 0 so the first call
     * passes.
     */
    public long lastCheckMillis;
    /**
     * Raw device time, without dbDateDiffMs, from the latest clock read; nowTimestamp returns it
     * without reading the clock again.
     */
    public long lastClockMillis;
    
    public AppLogger environment = null;
    /**
     * Set to this object in the constructor and used by chooseDateFormat.
     */
    public final DateUtils instance;
	
    /**
     * Needs pEnv before the preference read: the stored offset is parsed from the text saved by
     * updateDbDateDiff, with the current offset of 0 as the fallback text, and any failure (no
     * logger, bad number) leaves the offset at 0.
     */
    public DateUtils(AppLogger pEnv) {
        long baseLine = parseDate2( "1970-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss" ).getTime();
        long gpsBaseLine = parseDate2( "1980-01-06 00:00:00", "yyyy-MM-dd HH:mm:ss" ).getTime();
        // --- init i18n labels ---
        dayAbbrev = "d";
        dayLabel = "day" ;
        daysLabel = "days" ;
        hourAbbrev = "h";
        hourLabel = "hr";
        hoursLabel = "hrs";
        minuteAbbrev = "m" ;
        minuteLabel = "min" ;
        minutesLabel = "mins";
        secondAbbrev = "s" ;
        secondLabel = "sec" ;
        secondsLabel = "secs" ;
        msAbbrev = "ms";
        versionNames = new String[] {"", "1.0", "1.1", "Cupcake 1.5", "Donut 1.6", "Eclair 2.0",
                "Eclair 2.0.1", "Eclair 2.1", "Froyo 2.2.x",   "Gingerbread 2.3 - 2.3.2",
                "Gingerbread 2.3.3 - 2.3.7",   "Honeycomb 3.0", "Honeycomb 3.1",   "Honeycomb 3.2.x",   "Ice Cream Sandwich 4.0.1 - 4.0.2",
                "Ice Cream Sandwich 4.0.3 - 4.0.4",   "Jelly Bean 4.1.x",   "Jelly Bean 4.2.x",   "Jelly Bean 4.3.x",   "KitKat 4.4 - 4.4.4",
                "KitKat Watch 4.4.x",  "Lollipop 5.0", "Lollipop 5.1",  "Marshmallow 6.0", "Nougat 7.0", "Nougat 7.1", "Oreo 8.0.0",
                "Oreo 8.1.0","Pie 9","Q 10","R 11","S 12","T 13"};
        dbDateDiffMs = 0;
        // Starts at construction time so nowTimestamp has a value before any clock read.
        lastClockMillis = Calendar.getInstance().getTimeInMillis();
        lastCheckMillis = 0;
        instance = this;
        String methodName = String.format("%s.util(pLTA): ", "util");
        environment = pEnv;
        try {
        	dbDateDiffMs = Long.parseLong( environment.getPref("dbDateDiffms", String.format(environment.locale, "%d", dbDateDiffMs)));
        } catch (Exception e) {
        	instance.dbDateDiffMs = 0;
        }
    }

    @Override
    public void finalize() {
        String methodName = String.format("%s.finalize: ", "util");
    }

    public double  celsiusToFahrenheit( double celsius ){
            return celsius * 1.8 + 32;
    }

    /**
     * True only for a non-null string of length at least one; whitespace counts as content.
     */
    public boolean isNotEmpty( String pStr ) {
        boolean retval = false;
        
        if (pStr == null){
            return retval;
        }else{
            int lens = pStr.length();
            if( lens > 0 ){
                retval = true;
            } else {
                retval = false;
            }
            return retval;
        }
    }

    public long nowMillis( ) {
        Timestamp now = utcTimestamp();
        return now.getTime();
    }

    /**
     * An interrupt is printed and ends the sleep early; Thread.sleep clears the thread's interrupt
     * flag when it throws.
     */
    public void sleepMillis( int pMilliseconds ) {
        try {
            Thread.sleep( pMilliseconds );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Object firstNonNull( Object pValue, Object pOther ) {
        Object retval = null;

        if( pValue != null ) {
            retval = pValue;
        } else {
          retval = pOther;
        }
        return retval;
    }

    /**
     * Cuts to the first pMaxLen characters; null strings, negative limits and strings already
     * short enough come back unchanged, so truncate("abcdef", 3) is "abc".
     */
    public String truncate( String pStr, int pMaxLen ) {
        String retval = pStr;

        if( pStr != null && pMaxLen >= 0 && pStr.length() > pMaxLen ) {
          retval = pStr.substring( 0, pMaxLen );
        }
        return retval;
    }

    /**
     * Milliseconds from pTimestampMillis to the offset-adjusted now; a null start returns the
     * whole now value, and a future time gives a negative result.
     */
    public long millisSince( Long pTimestampMillis ) {
        long now  = nowMillis();

        long retval;
        if( pTimestampMillis == null ) {
            retval = now;
        } else {
		   retval = now - pTimestampMillis.longValue();
        }
        return retval;
    }

    /**
     * Elapsed time in the full d/h/m/s/ms form, or "" for a null start.
     */
    public String formatElapsedSince( Long pTimestampMillis ) {
		long now  = nowMillis();

		String retval;
		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = now - pTimestampMillis;
			retval = formatDurationFull( diffMillis );
		}
		return retval;
	}
		
    public long daysToMillis( long pDaysCount ) {
		// The int product 86400000 is widened when multiplied by the long count, so
		// daysToMillis(2) is 172800000 without int overflow.
		return 1000 * 60 * 60 * 24 * pDaysCount;
	}

    public long hoursToMillis( long pHoursCount ) {
		return 1000 * 60 * 60 * pHoursCount;
	}

    public long minutesToMillis( long pMinutesCount ) {
		return 1000 * 60 * pMinutesCount;
	}
	
	public String formatDateTimeUs(Long pTimestampMillis, String pNil) {
        return formatNearOrFar( pTimestampMillis, pNil, "HH:mm", "MM/dd" );
	}
	
	public String formatDateTimeShort(Long pTimestampMillis, String pNil) {
		return formatNearOrFar( pTimestampMillis, pNil, "HH:mm", "MMM dd" );
	}

	// the farther the timestamp lies from the reference, the coarser the format
	public String formatRelative(Long pTimestampMillis, Long pReferenceMillis, String pNil) {
		if( pTimestampMillis == null ) {
			return pNil;
		}
		if( pReferenceMillis == null ) {
			return pNil;
		}
		// 604800000 ms is 7 days and 86400000 ms one day, measured in either direction: a time 3
		// days off gives "HH:mm EEE", one 10 days off gives "EEE dd MMM".
		if( Math.abs( pReferenceMillis - pTimestampMillis ) > 604800000L ) {
			return formatMillis( pTimestampMillis, "EEE dd MMM", "", null );
		}
		if( Math.abs( pReferenceMillis - pTimestampMillis ) > 86400000L ) {
			return formatMillis( pTimestampMillis, "HH:mm EEE", "", null );
		}
		return formatMillis( pTimestampMillis, "HH:mm", "", null );
	}
	
    /**
     * pTimestampMillis2 is unboxed for the subtraction and must be non-null;
     * formatDurationShort(Long, Long) checks both ends.
     */
    public String formatShortElapsed( Long pTimestampMillis, Long pTimestampMillis2) {
		String retval = "";
		
		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = pTimestampMillis2 - pTimestampMillis;
			retval = formatDurationShort( diffMillis );
		}
		return retval;
	}
	
    public String formatShortElapsedNow( Long pTimestampMillis ) {
		String retval = "";
		long now  = nowMillis();
		
		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = now - pTimestampMillis;
			retval = formatDurationShort( diffMillis );
		}
		return retval;
	}

    /**
     * Shows only the largest non-zero unit of the absolute difference, with singular or plural
     * labels: 90061000 ms (1 d 1 h 1 m 1 s) gives "1 day", 3700000 gives "1 hr", 45000 gives "45
     * secs" and anything under 1000 gives "< 1 sec". The sign is dropped, so past and future read
     * the same.
     */
    public String formatDurationShort( Long pDiffMillis ) {
		String retval;

		if( pDiffMillis == null ) {
			retval = "";
		} else {
			Long absDiffMillis = Math.abs( pDiffMillis );
			// Whole days via hours: 3600000 ms per hour, 24 hours per day; the % 24 and % 60 below
			// keep each lower unit within its range.
			long days = absDiffMillis / 3600000 / 24;
			if( days > 0 ) {
				retval = String.format(environment.pattern,"%d %s", days, (days==1 ? dayLabel : daysLabel ));
			} else {
				long hours = absDiffMillis / 3600000 % 24;
				if( hours > 0 ) {
					retval = String.format(environment.pattern,"%d %s"
												 ,hours, (hours==1 ? hourLabel : hoursLabel ));
				} else {
					long minutes = absDiffMillis / 60000 % 60;
					if( minutes > 0 ) {
						retval = String.format(environment.pattern,"%d %s"
													 ,minutes, (minutes==1 ? minuteLabel : minutesLabel ));
					} else {
						long secs = absDiffMillis / 1000 % 60;
						if( secs > 0 ) {
							retval = String.format(environment.pattern,"%d %s"
														 ,secs, (secs==1 ? secondLabel : secondsLabel ));
						} else {
							retval = String.format("< 1 %s",secondLabel);
						}
					}
				}
			}
		}
		return retval;
	}

    public String formatMediumElapsed( Long pTimestampMillis, Long pTimestampMillis2) {
		String retval = "";

		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = pTimestampMillis2 - pTimestampMillis;
			retval = formatDurationMedium( diffMillis );
		}
		return retval;
	}

    /**
     * Shows the two largest units: 93780000 ms gives "1 day 2 hrs" (26 whole hours split as 1 day
     * and 2), 3900000 gives "1 hr 5 mins", and anything under an hour shows only minutes, so 30
     * seconds reads "0 mins".
     */
    public String formatDurationMedium( Long pDiffMillis ) {
		String retval;

		if( pDiffMillis == null ) {
			retval = "";
		} else {
			Long absDiffMillis = Math.abs( pDiffMillis );
			long days = absDiffMillis / 3600000 / 24;
			long hours = absDiffMillis / 3600000 % 24;
			long minutes = absDiffMillis / 60000 % 60;
			if( days > 0 ) {
				retval = String.format(environment.pattern,"%d %s %d %s"
											 ,days, (days==1 ? dayLabel : daysLabel )
											 ,hours, (hours==1 ? hourLabel : hoursLabel ));
			} else if( hours > 0 ) {
				retval = String.format(environment.pattern,"%d %s %d %s"
											,hours, (hours==1 ? hourLabel : hoursLabel )
											,minutes, (minutes==1 ? minuteLabel : minutesLabel ));
			} else {
				retval = String.format(environment.pattern,"%d %s"
											,minutes, (minutes==1 ? minuteLabel : minutesLabel ));
			}
		}
		return retval;
	}
  
  /**
   * Works on the signed difference: Java division truncates toward zero, so -7200000 gives hours
   * -2 and "-2h", and Math.abs only decides which unit is the largest non-zero one. Labels are the
   * one-letter abbreviations.
   */
  public String formatDurationCompact( Long pDiffMillis ) {
		String retval;

		if ( pDiffMillis == null ) {
			retval = "";
		} else {
			long days = pDiffMillis / 3600000 / 24;
			if( Math.abs( days ) > 0 ) {
				retval = String.format(environment.pattern,"%d%s"
											,days, dayAbbrev );
			} else {
				long hours = pDiffMillis / 3600000 % 24;
				if( Math.abs( hours ) > 0 ) {
					retval = String.format(environment.pattern,"%d%s"
												,hours, hourAbbrev);
				} else {
					long minutes = pDiffMillis / 60000 % 60;
					if( Math.abs( minutes ) > 0 ) {
						retval = String.format(environment.pattern,"%d%s"
													,minutes, minuteAbbrev);
					} else {
						long secs = pDiffMillis / 1000 % 60;
						if( Math.abs( secs ) > 0 ) {
							retval = String.format(environment.pattern,"%d%s"
														,secs, secondAbbrev );
						} else {
							retval = String.format("<1%s",secondAbbrev);
						}
					}
				}
			}
		}
		return retval;
	}
  
    public String formatCompactElapsedNow( Long pTimestampMillis ) {
		String retval = "";
		long now  = nowMillis();
		
		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = now - pTimestampMillis;
			retval = formatDurationCompact( diffMillis );
		}
		return retval;
	}

    public String formatCompactElapsed( Long pTimestampMillis, Long pTimestampMillis2) {
		String retval = "";

		if( pTimestampMillis == null ) {
			retval = "";
		} else {
			Long diffMillis = pTimestampMillis2 - pTimestampMillis;
			retval = formatDurationCompact( diffMillis );
		}
		return retval;
	}

    /**
     * pNewer is unboxed and must be non-null; formatInterval and howLongSpanText check it. Shows
     * two units of the absolute gap: 5400000 ms gives "1h 30m", 90000000 gives "1d 1h".
     */
    public String formatSpan( Long pOlder, Long pNewer ) {
		String retval = "";
		
		if( pOlder != null ) {
			long diffMillis = pNewer;
			diffMillis -= pOlder;
			long absDiffMillis = Math.abs( diffMillis );
			long days = absDiffMillis / 3600000 / 24;
			long hours = absDiffMillis / 3600000 % 24;
			long minutes = absDiffMillis / 60000 % 60;

			if( days > 0 ) {
				retval = String.format(environment.pattern,"%d%s %d%s",days, dayAbbrev, hours, hourAbbrev );
			} else if( hours > 0 ) {
				retval = String.format(environment.pattern,"%d%s %d%s",hours, hourAbbrev, minutes, minuteAbbrev );
			} else {
				retval = String.format(environment.pattern,"%d%s", minutes, minuteAbbrev );
			}
		}
		return retval;
	}
	
    public String formatDefault( long pTimestampMillis ) {
		return formatDate2( new Timestamp(pTimestampMillis), "yyyy-MM-dd HH:mm:ss", "", null );
	}
	
	public String formatDefaultTs( Timestamp pTimestamp ) {
		return formatDate2( pTimestamp, "yyyy-MM-dd HH:mm:ss", "", null );
	}
	
    /**
     * The Timestamp variants from here pass "UTC" as the zone, which makes formatDate2 format in
     * UTC instead of the device's zone.
     */
    public String formatTimestampDefault( long pTimestampMillis ) {
		return formatDate2( new Timestamp(pTimestampMillis), "yyyy-MM-dd HH:mm:ss", "", "UTC" );
	}
	public String formatTimestampPattern( long pTimestampMillis,  String pPattern) {
	      return formatDate2( new Timestamp(pTimestampMillis), pPattern, "", "UTC" );
	}
	
	public String formatTimestampDefaultTs( Timestamp pTimestamp ) {
		return formatDate2( pTimestamp, "yyyy-MM-dd HH:mm:ss", "", "UTC" );
	}
	public String formatTimestampPatternTs( Timestamp pTimestamp ,  String pPattern) {
	      return formatDate2( pTimestamp, pPattern, "", "UTC" );
	}
	
    public String formatTsPattern( Timestamp pTimestamp, String pFormat ) {
		return formatDate2( pTimestamp, pFormat, null, null );
	}
	
    public String formatWithPattern( long pTimestampMillis, String pFormat ) {
		return formatDate2( new Timestamp(pTimestampMillis), pFormat, "", null );
	}

    public String formatWithNullText( long pTimestampMillis, String pFormat, String pNullText ) {
		return formatDate2( new Timestamp(pTimestampMillis), pFormat, pNullText, null );
	}
		
    public String formatMillis( long pTimestampMillis, String pFormat, String pNullText, String pTz ) {
		return formatDate2( new Timestamp(pTimestampMillis), pFormat, pNullText, null );
	}

    /**
     * A null pNullSubst becomes "<Invalid Date>", returned for a null timestamp and for any
     * pattern or formatting error, since exceptions are swallowed. SimpleDateFormat's S means
     * milliseconds, so ".SSSSSS" is replaced by quoted microsecond digits from getNanos(): nanos
     * 123456789 become ".'123456'", which the formatter prints as literal text.
     */
    public String formatDate2( Timestamp pTimestamp, String pFormat, String pNullSubst, String pTzId ) {
		String methodName = String.format("%s.formatDate( Date pDate, String pFormat, String nullSubst, String tz ): ", "util");
		String retval = ((pNullSubst != null) ? pNullSubst : "<Invalid Date>");

		if( pTimestamp !=null ) {
			try {
                if( pFormat.contains(".SSSSSS") ) {
                    pFormat = pFormat.replace(".SSSSSS", String.format(Locale.UK, ".'%06d'", pTimestamp.getNanos() / 1000));
                }
                // Locale.UK fixes the language of month and day names whatever the device locale
                // is.
                SimpleDateFormat formatter = new SimpleDateFormat(pFormat, Locale.UK);
                if( pTzId != null ) {
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                retval = formatter.format(pTimestamp);
			} catch (Exception e) {
			}
		}

		return retval;
	}

    /**
     * Returns null when the text does not match the pattern or the pattern is invalid; the text is
     * read in the device's default time zone.
     */
    public Timestamp parseDate2( String pDateTs, String pFormat ) {
		String methodName = String.format("%s.parseDate( String sDate, String pFormat ): ", "util");
		Timestamp retval = null;
		
		try {
		    SimpleDateFormat formatter = new SimpleDateFormat(pFormat,Locale.UK);
            Date date = formatter.parse(pDateTs);
		    if( date !=null ) {
		       retval = new Timestamp(date.getTime());
		    }
		} catch (Exception e) {
		}
		
		return retval;
	}
	
    /**
     * Like parseDate2 but in the named zone, UTC when pTimeZone is null; an unknown zone id falls
     * back to GMT as TimeZone.getTimeZone does, and failures are printed and return null.
     */
    public Timestamp parseDateUtc( String pDateTs, String pFormat, String pTimeZone ) {
		String methodName = String.format("%s.parseDateUTC( String sDate, String pFormat ): ", "util");
		Timestamp retval = null;
		
		try {
		    SimpleDateFormat formatter = new SimpleDateFormat(pFormat, Locale.UK);
			formatter.setTimeZone(TimeZone.getTimeZone(pTimeZone != null ? pTimeZone : "UTC"));
            Date date = formatter.parse(pDateTs);
		    if( date !=null ) {
		       retval = new Timestamp(date.getTime());
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retval;
	}

    /**
     * Null for a null, blank or non-numeric string, because the NullPointerException and
     * NumberFormatException land in the same catch; " 1.5 " gives 1.5.
     */
    public Double parseDouble( String pStr ) {
		Double retval = null;
		
		try {
		    String trimmed = pStr.trim();
		    if( trimmed.length() > 0 ) {
		       retval = Double.parseDouble( trimmed );
		    }
		} catch (Exception e) {
		}
		
		return retval;
	}

    /**
     * lastClockMillis keeps the raw device time, while the returned value carries the offset.
     */
    public Timestamp currentTimestamp( ) {
	    long now = Calendar.getInstance().getTimeInMillis();
	    lastClockMillis = now;
		return new Timestamp( now + dbDateDiffMs );
    }
    
    public Timestamp timestampPlus( long pPlusMillis ) {
	    long now = Calendar.getInstance().getTimeInMillis();
	    lastClockMillis = now;
		return new Timestamp( now + dbDateDiffMs + pPlusMillis);
    }
    
    /**
     * Does not read the clock: it returns the time of the last currentTimestamp, timestampPlus or
     * utcTimestamp call, without dbDateDiffMs.
     */
    public Timestamp nowTimestamp( ) {
    	return new Timestamp( lastClockMillis );
    }

    /**
     * Epoch milliseconds do not depend on the Calendar's zone, so this gives the same value as
     * currentTimestamp; nowMillis and all its aliases come through here.
     */
    public Timestamp utcTimestamp( ) {
    	TimeZone timeZone = TimeZone.getTimeZone("UTC");
	    long now = Calendar.getInstance(timeZone).getTimeInMillis();
	    lastClockMillis = now;
		return new Timestamp( now + dbDateDiffMs);
    }
    
    /**
     * Formats a duration in milliseconds as days, hours, minutes, seconds and milliseconds.
     *
     * @param pAgeMillis a time duration, not a time stamp
     * @return an empty string when the value is null
     */
    public String formatDurationFull(Long pAgeMillis) {
        String retval ="";
        if(pAgeMillis == null) {
        	return retval;
        }
        // Fields come from the signed value, so a negative age yields negative parts; 90061001 ms
        // gives "1d 1h 1m 1s 1ms".
        long days = pAgeMillis / 3600000 / 24;
        long hours = pAgeMillis / 3600000 % 24;
        long minutes = pAgeMillis / 60000 % 60;
        long seconds = pAgeMillis / 1000 % 60;
        long rest = pAgeMillis % 1000;

        retval = String.format(environment.pattern, "%d%s %d%s %d%s %d%s %d%s",days, dayAbbrev,hours, hourAbbrev,minutes, minuteAbbrev,seconds, secondAbbrev,rest, msAbbrev);
        
        return retval;
    }
    
    /**
     * Times within 604800000 ms (7 days) of now, either way, get "HH:mm EEE"; older or later ones
     * get "dd MMM yyyy". Null returns "".
     */
    public String chooseDateFormat(Long pTimestampMillis) {
        String retval = "";

        if( pTimestampMillis == null ) {
            retval = "";
        } else {
            long now  = instance.millisSince(pTimestampMillis);
            long diffMillis = Math.abs( now );
            retval =( diffMillis < 604800000L ?
             "HH:mm EEE" : "dd MMM yyyy" );
        }

        return retval;
    }

    /**
     * Ignores offsets within 5000 ms of the current one and still returns true: with the offset at
     * 0, a new value of 3000 changes nothing, while 7000 is logged, stored and committed under
     * "dbDateDiffms", the key the constructor reads. Only a failure while logging or saving
     * returns false, and by then the field may already hold the new value.
     */
    public boolean updateDbDateDiff(long dbDateDiffMs) {
      String methodName = String.format("%s.set_dbDateDiffms: ", "util");
      boolean result = true;
      long oldDiff = this.dbDateDiffMs;
      long diff = dbDateDiffMs - this.dbDateDiffMs;
      long now = Calendar.getInstance().getTimeInMillis();

      // Moves lastCheckMillis forward at most once per 86400000 ms (one day); it does not affect
      // the result.
      if( now > ((this.lastCheckMillis + 86400000L))) {
        this.lastCheckMillis = now;
        result = true;
      }
      if( Math.abs( diff ) < 5000l) { 
        //too near the result is good
        result = true;
      } else { 
          try {
            environment.logDebug(methodName
                                    , String.format(environment.locale
                                                        , "Changing dbDateDiffms from %d to %d diff = %d"
                                                       , oldDiff
                                                       , dbDateDiffMs
                                                       , diff
                                                       )
                                    , null
                                    , null
                                                    );
            this.dbDateDiffMs = dbDateDiffMs;
            SharedPreferences.Editor editor = environment.prefs.edit();
            editor.putString("dbDateDiffms"
                ,String.format(environment.locale,"%d",this.dbDateDiffMs));
            // commit() writes synchronously, so the new offset is saved before the method returns.
            editor.commit();
          } catch (Exception e) {
			environment.logError(methodName, e, null);
            result = false;
          }
      }
      return result;
    }

    /**
     * A time more than one day from now in either direction uses pFarFormat, otherwise
     * pNearFormat; now includes dbDateDiffMs. A null time returns pNil.
     */
    public String formatNearOrFar(Long pTimestampMillis, String pNil, String pNearFormat, String pFarFormat) {

        String retval = pNil;

        if (pTimestampMillis != null) {
            Long now = nowMillis();
            if (now != null) {
                long diffMillis = Math.abs(now - pTimestampMillis);
                String format = (diffMillis > 86400000L ? pFarFormat : pNearFormat);
                retval = formatMillis(pTimestampMillis, format, "", null);
            }
        }
        return retval;
    }

    /**
     * Same choice as formatNearOrFar but for a Timestamp, reading now through currentTimestamp.
     */
    public String formatNearOrFarTs(Timestamp pTimestamp, String pNil, String pNearFormat, String pFarFormat) {

        String retval = pNil;

        if (pTimestamp == null) {
            retval = pNil;
        } else {
            long now = currentTimestamp().getTime();
            long diffMillis = Math.abs(now - pTimestamp.getTime());
            retval = (diffMillis > 86400000L ? formatDate2(pTimestamp, pFarFormat, "", null)
                    : formatDate2(pTimestamp, pNearFormat, "", null));
        }

        return retval;
    }

    // ---- the clock under the names callers use

    public long now() {
        return nowMillis();
    }

    public long nowMs() {
        return nowMillis();
    }

    public long getNowMillis() {
        return nowMillis();
    }

    public long currentTimeMs() {
        return nowMillis();
    }

    public long millisNow() {
        return nowMillis();
    }

    public long currentTime() {
        return nowMillis();
    }

    public long getTimestamp() {
        return nowMillis();
    }

    public void sleepMs( int pMilliseconds ) {
        sleepMillis( pMilliseconds );
    }

    public long hoursToMs( long pHoursCount ) {
        return hoursToMillis( pHoursCount );
    }

    public long elapsedMs( Long pTimestampMillis ) {
        return millisSince( pTimestampMillis );
    }

    public double toFahrenheit( double celsius ) {
        return celsiusToFahrenheit( celsius );
    }

    // ---- formatting of time stamps
    // Several callers pass either a pattern or the text shown when there is no time as the
    // second argument; a text holding pattern letters (yy, MM, dd, HH, mm, EEE...) is a pattern.

    private static boolean isPattern( String pText ) {
        // Any of these letter groups anywhere counts, so "HH:mm" and "dd MMM" are patterns while
        // "--" or "n/a" are plain texts; a text that happens to contain "mm" is also taken as a
        // pattern.
        return pText != null && pText.matches( ".*(yy|MM|dd|HH|hh|mm|ss|EEE).*" );
    }

    /**
     * With a pattern argument, a null time gives "" and a set time uses that pattern; with a plain
     * text, a null time gives the text and a set time uses pDefaultPattern. So formatTime(t,
     * "n/a") formats t as "HH:mm", and formatTime(null, "n/a") is "n/a".
     */
    private String formatOr( Long pTimestampMillis, String pPatternOrNil, String pDefaultPattern ) {
        boolean pattern = isPattern( pPatternOrNil );
        if( pTimestampMillis == null ) {
            return pattern ? "" : pPatternOrNil;
        }
        return formatWithPattern( pTimestampMillis, pattern ? pPatternOrNil : pDefaultPattern );
    }

    public String format( long pTimestampMillis, String pPattern ) {
        return formatWithPattern( pTimestampMillis, pPattern );
    }

    public String formatMillis( long pTimestampMillis, String pPattern ) {
        return formatWithPattern( pTimestampMillis, pPattern );
    }

    public String formatMillisLocal( Long pTimestampMillis, String pPattern ) {
        return pTimestampMillis == null ? "" : formatWithPattern( pTimestampMillis, pPattern );
    }

    public String formatMillisUtc( Long pTimestampMillis, String pPattern ) {
        return pTimestampMillis == null ? "" : formatTimestampPattern( pTimestampMillis, pPattern );
    }

    public String formatTimestamp( Timestamp pTimestamp, String pPattern ) {
        return formatDate2( pTimestamp, pPattern, "", null );
    }

    public String formatTimestampLocal( Timestamp pTimestamp, String pPattern ) {
        return formatDate2( pTimestamp, pPattern, "", null );
    }

    /** The time in the time zone pTzId, or pNil when there is none. */
    public String formatTimestampInZone( Timestamp pTimestamp, String pPattern, String pNil, String pTzId ) {
        if( pTimestamp == null ) {
            return pNil;
        }
        // An unknown zone id makes TimeZone.getTimeZone return GMT, and a bad pattern throws here,
        // since this path does not go through formatDate2's catch.
        SimpleDateFormat formatter = new SimpleDateFormat( pPattern, Locale.UK );
        formatter.setTimeZone( TimeZone.getTimeZone( pTzId ) );
        return formatter.format( pTimestamp );
    }

    /** A time stamp in a near or far format, or pNil when there is none. */
    public String formatTimestamp( Long pTimestampMillis, String pNil ) {
        // Zero and negative times count as missing; otherwise chooseDateFormat picks the pattern
        // from the distance to now.
        return pTimestampMillis == null || pTimestampMillis <= 0L ? pNil
                : formatWithPattern( pTimestampMillis, chooseDateFormat( pTimestampMillis ) );
    }

    public String formatOrDefault( long pTimestampMillis, String pNil ) {
        return formatTimestamp( Long.valueOf( pTimestampMillis ), pNil );
    }

    public String describeTimestamp( Timestamp pTimestamp ) {
        // Appends the zone name, and shows "null" for a missing timestamp.
        return formatDate2( pTimestamp, "yyyy-MM-dd HH:mm:ss z", "null", null );
    }

    public String formatTime( Long pTimestampMillis ) {
        return formatOr( pTimestampMillis, "", "HH:mm" );
    }

    public String formatTime( Long pTimestampMillis, String pPatternOrNil ) {
        return formatOr( pTimestampMillis, pPatternOrNil, "HH:mm" );
    }

    public String formatTimeWithSeconds( Long pTimestampMillis ) {
        return formatOr( pTimestampMillis, "", "HH:mm:ss" );
    }

    public String formatDate( Long pTimestampMillis, String pPatternOrNil ) {
        return formatOr( pTimestampMillis, pPatternOrNil, "dd MMM yyyy" );
    }

    public String formatDate( long pTimestampMillis, String pPattern, String pNil ) {
        return formatWithNullText( pTimestampMillis, pPattern, pNil );
    }

    public String formatDateTime( Long pTimestampMillis, String pPatternOrNil ) {
        return formatOr( pTimestampMillis, pPatternOrNil, "yyyy-MM-dd HH:mm" );
    }

    /** The clock time for today's times, the date for others. */
    public String formatTimeOrDate( Long pTimestampMillis, String pNil, String pNearFormat, String pFarFormat ) {
        return formatNearOrFar( pTimestampMillis, pNil, pNearFormat, pFarFormat );
    }

    public String formatTimeOrDate( Long pTimestampMillis, String pNil ) {
        return formatNearOrFar( pTimestampMillis, pNil, "HH:mm", "MMM dd" );
    }

    public String formatTimeOrDatePattern( Long pTimestampMillis, String pNil, String pNearFormat, String pFarFormat ) {
        return formatNearOrFar( pTimestampMillis, pNil, pNearFormat, pFarFormat );
    }

    // ---- durations and ages

    public String formatDuration( Long pDiffMillis ) {
        return formatDurationMedium( pDiffMillis );
    }

    /** The time from pFrom to pTo; empty when either is missing. */
    public String formatDuration( Long pFrom, Long pTo ) {
        return pFrom == null || pTo == null ? "" : formatMediumElapsed( pFrom, pTo );
    }

    /**
     * Checks both ends because formatShortElapsed unboxes the second.
     */
    public String formatDurationShort( Long pFrom, Long pTo ) {
        return pFrom == null || pTo == null ? "" : formatShortElapsed( pFrom, pTo );
    }

    public String formatInterval( Long pFrom, Long pTo ) {
        return pFrom == null || pTo == null ? "" : formatSpan( pFrom, pTo );
    }

    public String howLongSpanText( Long pFrom, Long pTo ) {
        return pFrom == null || pTo == null ? "" : formatSpan( pFrom, pTo );
    }

    /** How long ago pTimestampMillis was. */
    public String formatAge( Long pTimestampMillis ) {
        return formatShortElapsedNow( pTimestampMillis );
    }

    public String formatAgeShort( Long pTimestampMillis ) {
        return formatCompactElapsedNow( pTimestampMillis );
    }

    public String formatElapsed( Long pTimestampMillis ) {
        return formatShortElapsedNow( pTimestampMillis );
    }

    public String formatElapsedShort( Long pTimestampMillis ) {
        return formatCompactElapsedNow( pTimestampMillis );
    }

    public String formatElapsedLong( Long pTimestampMillis ) {
        // Measures from the time up to now in the two-unit medium style.
        return pTimestampMillis == null ? "" : formatMediumElapsed( pTimestampMillis, nowMillis() );
    }

    // ---- parsing

    public Timestamp parseDate( String pDateTs, String pFormat ) {
        return parseDate2( pDateTs, pFormat );
    }

    public Timestamp parseTimestamp( String pDateTs, String pFormat ) {
        return parseDate2( pDateTs, pFormat );
    }

    public Timestamp parseTimestamp( String pDateTs, String pFormat, String pTimeZone ) {
        return parseDateUtc( pDateTs, pFormat, pTimeZone );
    }

    public Timestamp parseTimestampInZone( String pDateTs, String pFormat, String pTimeZone ) {
        return parseDateUtc( pDateTs, pFormat, pTimeZone );
    }

    /** The local time pDateTs in ms, or null when it does not parse. */
    public Long parseLocalTimestamp( String pDateTs, String pFormat ) {
        Timestamp ts = parseDate2( pDateTs, pFormat );
        return ts == null ? null : Long.valueOf( ts.getTime() );
    }

    /**
     * When pTimestampMillis is, as seen from now: "5 mins ago", or "in 5 mins" for a time still to
     * come, after pContext when one is given; pNil when there is no time.
     */
    public String formatSmartTimeWithFuturePhrase( Long pTimestampMillis, String pContext, String pNil ) {
        if( pTimestampMillis == null ) {
            return pNil;
        }
        // Positive differences are future times; the span is formatted from the absolute value, so
        // a time 300000 ms ahead with context "Due" gives "Due in 5 mins", and one 300000 ms
        // behind gives "5 mins ago".
        long diffMillis = pTimestampMillis - nowMillis();
        String span = formatDurationShort( Math.abs( diffMillis ) );
        String phrase = diffMillis > 0 ? "in " + span : span + " ago";
        return pContext != null && pContext.length() > 0 ? pContext + " " + phrase : phrase;
    }
}
