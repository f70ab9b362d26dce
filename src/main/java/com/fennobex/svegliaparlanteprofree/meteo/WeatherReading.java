/*
 * Fetches current weather for a city as XML over HTTP, parses it with a SAX handler and turns the
 * result into one readable sentence. searchWeather stores its Context in the static cont first,
 * because getWindConditions and every catch branch read strings through it. getWindConditions
 * turns the numeric wind speed into one of six strength levels. Exceptions come back as the
 * localized error string rather than being thrown.
 */
package com.fennobex.svegliaparlanteprofree.meteo;

import android.content.Context;
import android.util.Log;

import com.fennobex.svegliaparlanteprofree.R;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WeatherReading 
{
	
	/**
	 * Set at the start of each searchWeather call and holds whichever context was passed last.
	 */
	static Context cont;
	//METODO SEARCH WEATHER //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Con questo metodo otteniamo le informazioni relative al meteo.
	//In input mi devo passare il nome della città di cui si vuole conoscere il meteo, il context, boolean (true per la descrizione completa)
	//e l'unità dei gradi (0 = Celsius, altrimenti Fahrenheit).
	//Lanciamo una richiesta alle API meteo di google e leggiamo l'xml restituito con un parser SAX.
		public static String searchWeather(String city, Context context, boolean weatherTXTfull, int unitDegrees) 
		{
			cont = context;
			String myString = "";

			try 
			{
				// The language is the first two letters of the default locale's language, or en
				// when that is empty; spaces become %20, so New York under an Italian locale sends
				// weather=New%20York and hl=it.
				URL eventc = new URL(("http://www.google.com/ig/api?weather="+city).replace(" ", "%20") + "&hl=" + (Locale.getDefault().getLanguage().length() < 1 ? "en" : Locale.getDefault().getLanguage().substring(0, 2)));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// niente entità esterne nell'xml ricevuto dalla rete
				try {
					// Turns off external general and parameter entities; a reader that rejects
					// these features throws SAXException, which is ignored so parsing still goes
					// ahead.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				
				GoogleWeatherHandler gwh = new GoogleWeatherHandler();
				xr.setContentHandler(gwh);
				
				InputSource is = new InputSource(eventc.openStream());	
				// Declares the byte stream's character encoding to the parser as ISO-8859-1.
				is.setEncoding("iso-8859-1");
		
				xr.parse(is);     
				
				WeatherSet ws = gwh.getWeatherSet();
				if(ws.getCityError())
				{								
					myString = context.getString(R.string.city_not_found);
				}
				else 
				{
					WeatherCurrentCondition wcc =ws.getWeatherCurrentCondition();
					int t;
					String unit;
					
					String windCond = getWindConditions (wcc, (Locale.getDefault().getLanguage().length() < 1 ? "en" : Locale.getDefault().getLanguage().substring(0, 2)));
					
					// unitDegrees 0 selects Celsius and any other value Fahrenheit. The full form
					// is "<weathertxt>  <city>: <condition>, 21 <unit>. <wind>."; the short form
					// is "<condition>. 21 <degree> . <wind>.".
					if(unitDegrees==0){
						//Inserisco i valori degli indicatori (Fahrenheit o Celcius)
						t=(wcc.getTempCelcius());
						unit = (cont.getString(R.string.degreeCelsius));
						String unit2 = (cont.getString(R.string.degree));
						if(weatherTXTfull)
							myString = cont.getString(R.string.weathertxt)  +"  "+ ws.getCity() +": " +  wcc.getCondition() + ", " + t+ " " + unit  + ". " + windCond + ".";
						else
							myString = wcc.getCondition() + ". " + t+ " " + unit2 + " . " + windCond + ".";
					}
					else
					{
						t=(wcc.getTempFahrenheit());
						unit = (cont.getString(R.string.degreeFahrenheit));
						String unit2 = (cont.getString(R.string.degree));
						if(weatherTXTfull)
							myString = cont.getString(R.string.weathertxt)  +"  "+ ws.getCity() +": " +  wcc.getCondition() + ", " + t+ " " + unit + ". " + windCond + ".";
						else
							myString = wcc.getCondition() + ". " +t + " " + unit2 + " . " + windCond + ".";	
					}														
	
				Log.v("WeatherReading", myString);
				Log.v("WeatherReading", "Vento " +windCond);
				}
				
		    } 
			catch (IOException e) 
			{
				Log.v("WeatherReading", "openStream error or An IO exception from the parser");
				myString = cont.getString(R.string.error);
		    } 
		      catch (ParserConfigurationException e) 
		    {
		    	Log.v("WeatherReading", "the parser cannot be created");
		    	myString = cont.getString(R.string.error);
		    }
		    catch (SAXException e) 
			{
				Log.v("WeatherReading", "SAX errors.");
				myString = cont.getString(R.string.error);
		      } 
			catch (Exception e) 
			{
				// Also catches failures inside getWindConditions, such as wind text too short to
				// index or a digit run too long for an int.
				myString = cont.getString(R.string.error);
				Log.v("WeatherReading", "myString");
			} 
			return myString;
		}
	
	
	//questo metodo prende in input l'oggetto meteo corrente WeatherCurrentCondition e la lingua
	//ed estrae direttamente la condizione del vento.
	//Il valore numerico del vento viene classificato con soglie diverse
	//a seconda che sia espresso in km/h o in nodi.
	private static String getWindConditions(WeatherCurrentCondition ws, String language) 
	{
		 String windCond = "";
		 String windC = WeatherCurrentCondition.getWindCondition();
		 
		 // The unit is told by position: if the fourth character from the end is k, as in "25
		 // km/h", km/h thresholds apply, otherwise knot thresholds; KmhChar is only logged.
		 int indexMetric = windC.length();
		 char KmhChar = windC.charAt(indexMetric-2);
		 char KnotCar = windC.charAt(indexMetric-4);
		 Log.v("WeatherReading", "char: " + KmhChar + " " + KnotCar);
		 // Captures the first digit run with a non-digit on both sides, so "Wind: N at 25 km/h"
		 // yields 25; with no such run the empty string is returned.
		 final Pattern p = Pattern.compile( "[^0-9]+([0-9]+)[^0-9]+" );  
		 final Matcher m = p.matcher(windC);
		 if(m.find()){
           String s1 = m.group(1);
           int value = Integer.parseInt(s1);
           Log.v("WeatherReading", "INT VALUE WIND: "+ value + "; "+ windC);
           // Km/h bands: 0-5, 6-19, 20-38, 39-61, 62-88, 89 and up; 25 km/h gives moderate_wind.
           if(KnotCar=='k'){//KM/h
		    	 if(value < 6)
		  		 {
		  			windCond = cont.getString(R.string.no_wind);
		  		 }
		  		 else if(value >= 6 && value <20)
		  		 {
		  			windCond = cont.getString(R.string.weak_wind);
		  		 }
		  		 else if(value >= 20 && value < 39)
		  		 {
		  			windCond = cont.getString(R.string.moderate_wind);
		  		 } 
		  		else if(value >= 39 && value <62)
		  		 {
		  			windCond = cont.getString(R.string.strong_wind);
		  		 } 
		  		else if(value >= 62 && value <89)
		  		 {
		  			windCond = cont.getString(R.string.very_strong_wind);
		  		 } 
		  		else if(value >= 89)
		  		 {
		  			windCond = cont.getString(R.string.very_very_strong_wind);
		  		 } 
		      }
		       else { //KNOTS
	    	 // Knot bands: below 7, 7-11, 12-23, 24-38, 39-54, 55 and up; 25 knots gives
	    	 // strong_wind.
	    	 if(value < 7)
	  		 {
	  			windCond = cont.getString(R.string.no_wind);
	  		 }
	  		 else if((value >= 7 && value <12))
	  		 {
	  			windCond = cont.getString(R.string.weak_wind);
	  		 }
	  		 else if(value >= 12 && value < 24)
	  		 {
	  			windCond = cont.getString(R.string.moderate_wind);
	  		 } 
	  		else if(value >= 24 && value <39)
	  		 {
	  			windCond = cont.getString(R.string.strong_wind);
	  		 } 
	  		else if(value >= 39 && value <55)
	  		 {
	  			windCond = cont.getString(R.string.very_strong_wind);
	  		 } 
	  		else if(value >= 55)
	  		 {
	  			windCond = cont.getString(R.string.very_very_strong_wind);
	  		 }
	      }
		 }
		return windCond;
	}
	

}
