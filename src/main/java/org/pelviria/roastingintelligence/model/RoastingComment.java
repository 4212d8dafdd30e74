/*
 * Holds a comment at a time offset of a roast, with an optional event and text, and can be built
 * from JSON or FXML. Equality and hashing cover time, event and text. toString joins event and
 * text for display.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

import javafx.beans.NamedArg;

public class RoastingComment implements Cloneable {
	
	private final long _time;
	private final String _event;
	private String _text;
	
	public RoastingComment(@JsonProperty("time") @NamedArg("time") long time, 
			@JsonProperty("event") @NamedArg("event") String event, 
			@JsonProperty("text") @NamedArg("text") String text) {
		_time = time;
		_event = event;
		// Blank or whitespace-only text becomes null. Newlines and tabs become spaces, so "a\nb"
		// is stored as "a b".
		if(text!=null && text.trim().length()>0)
			_text = text.replaceAll("[\\n\\t]", " ");
		else
			_text = null;
	}

	public long getTime() {
		return _time;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getEvent() {
		return _event;
	}

	public String getText() {
		return _text;
	}
	
	/**
	 * Stores the value as given, without the constructor's blank check or whitespace replacement.
	 */
	public void setText(String text) {
		_text = text;
	}

	/**
	 * Text is mutable and part of the hash, so changing it on a comment held in a hash-based
	 * collection leaves the comment in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int)(_time ^ (_time >>> 32));
		result = prime * result + ((_event == null) ? 0 : _event.hashCode());
		result = prime * result + ((_text == null) ? 0 : _text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RoastingComment other = (RoastingComment) obj;
		if (_time != other._time)
			return false;
		if (_event == null) {
			if (other._event != null)
				return false;
		} else if (!_event.equals(other._event))
			return false;
		if (_text == null) {
			if (other._text != null)
				return false;
		} else if (!_text.equals(other._text))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Gives "event - text", or either part alone when the other is null, or an empty string
		// when both are null.
		String s="";
		if(_event!=null)
			s=_event;
		if(_text!=null) {
			if(s.length()>0)
				s+=" - ";
			s+=_text;
		}
		return s;
	}
	
	@Override
	public RoastingComment clone() {
		try {
			return (RoastingComment) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException("Should never happen", ex);
		}
	}
	
	public static class TimeComparator implements Comparator<RoastingComment> {
		@Override
		public int compare(RoastingComment o1, RoastingComment o2) {
			// The result is the difference of the two time values cast to int; it is zero for
			// equal times.
			return (int)(o1.getTime()-o2.getTime());
		}
	}
	
}
