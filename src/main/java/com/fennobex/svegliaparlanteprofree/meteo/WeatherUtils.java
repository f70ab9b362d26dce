package com.fennobex.svegliaparlanteprofree.meteo;

public class WeatherUtils
{
	//Classe che serve per effettuare i calcoli di temperatura Celcus o in Fahrenheit
	public static int celsiusToFahrenheit(int celcius)
	{
		// The cast truncates toward zero: 21 C gives 69.8, returned as 69.
		return (int)(celcius*1.8f + 32);
	}
	
	public static int fahrenheitToCelsius(int fahrenheit)
	{
		return (int)((fahrenheit-32)*0.5555556f);
	}
	
}
