package com.galrodor.map.geomap.layout.street.top.skylayer;

/**
 * The bright naked-eye stars, down to about magnitude 2.6: visual magnitude and J2000 equatorial
 * position. The three arrays are parallel, one index per star, brightest first.
 */
public class BrightStarCatalog {

	/** right ascension in hours, declination in degrees, visual magnitude */
	private static final double[][] STARS = {
		{  6.75247,  -16.7161, -1.46 }, // Sirius
		{  6.39919,  -52.6956, -0.74 }, // Canopus
		{ 14.66014,  -60.8339, -0.27 }, // Rigil Kentaurus
		{ 14.26103,   19.1825, -0.05 }, // Arcturus
		{ 18.61564,   38.7836,  0.03 }, // Vega
		{  5.27817,   45.9981,  0.08 }, // Capella
		{  5.24231,   -8.2017,  0.13 }, // Rigel
		{  7.65503,    5.2250,  0.34 }, // Procyon
		{  1.62856,  -57.2367,  0.46 }, // Achernar
		{  5.91953,    7.4069,  0.50 }, // Betelgeuse
		{ 14.06372,  -60.3731,  0.61 }, // Hadar
		{ 19.84639,    8.8683,  0.76 }, // Altair
		{ 12.44331,  -63.0992,  0.76 }, // Acrux
		{  4.59867,   16.5092,  0.86 }, // Aldebaran
		{ 16.49014,  -26.4319,  0.96 }, // Antares
		{ 13.41989,  -11.1614,  0.97 }, // Spica
		{  7.75525,   28.0261,  1.14 }, // Pollux
		{ 22.96083,  -29.6222,  1.16 }, // Fomalhaut
		{ 20.69053,   45.2803,  1.25 }, // Deneb
		{ 12.79536,  -59.6886,  1.25 }, // Mimosa
		{ 10.13953,   11.9672,  1.35 }, // Regulus
		{  6.97708,  -28.9722,  1.50 }, // Adhara
		{  7.57667,   31.8883,  1.58 }, // Castor
		{ 17.56014,  -37.1039,  1.62 }, // Shaula
		{ 12.51944,  -57.1133,  1.63 }, // Gacrux
		{  5.41886,    6.3497,  1.64 }, // Bellatrix
		{  5.43819,   28.6075,  1.65 }, // Elnath
		{  9.22000,  -69.7172,  1.67 }, // Miaplacidus
		{  5.60356,   -1.2019,  1.69 }, // Alnilam
		{ 22.13722,  -46.9611,  1.74 }, // Alnair
		{  5.67931,   -1.9428,  1.77 }, // Alnitak
		{ 12.90047,   55.9597,  1.77 }, // Alioth
		{ 11.06214,   61.7508,  1.79 }, // Dubhe
		{  3.40539,   49.8611,  1.79 }, // Mirfak
		{  7.13986,  -26.3933,  1.84 }, // Wezen
		{ 18.40286,  -34.3847,  1.85 }, // Kaus Australis
		{  8.37522,  -59.5094,  1.86 }, // Avior
		{ 13.79233,   49.3133,  1.86 }, // Alkaid
		{ 17.62197,  -42.9978,  1.87 }, // Sargas
		{  5.99214,   44.9475,  1.90 }, // Menkalinan
		{ 16.81108,  -69.0278,  1.91 }, // Atria
		{  6.62853,   16.3992,  1.92 }, // Alhena
		{ 20.42747,  -56.7350,  1.94 }, // Peacock
		{  8.74506,  -54.7083,  1.96 }, // Delta Velorum
		{  6.37833,  -17.9558,  1.98 }, // Mirzam
		{  9.45978,   -8.6586,  1.98 }, // Alphard
		{  2.53031,   89.2642,  1.98 }, // Polaris
		{  2.11956,   23.4625,  2.00 }, // Hamal
		{  0.72650,  -17.9867,  2.04 }, // Diphda
		{ 18.92108,  -26.2967,  2.05 }, // Nunki
		{  1.16219,   35.6206,  2.05 }, // Mirach
		{ 14.11136,  -36.3700,  2.06 }, // Menkent
		{  0.13981,   29.0906,  2.06 }, // Alpheratz
		{  5.79594,   -9.6697,  2.07 }, // Saiph
		{ 14.84508,   74.1556,  2.08 }, // Kochab
		{ 17.58225,   12.5600,  2.08 }, // Rasalhague
		{  3.13614,   40.9556,  2.09 }, // Algol
		{  2.06500,   42.3297,  2.10 }, // Almach
		{ 11.81767,   14.5719,  2.14 }, // Denebola
		{  0.94514,   60.7167,  2.15 }, // Gamma Cassiopeiae
		{ 12.69194,  -48.9597,  2.17 }, // Muhlifain
		{  8.05972,  -40.0033,  2.21 }, // Naos
		{  9.28483,  -59.2753,  2.21 }, // Aspidiske
		{ 15.57814,   26.7147,  2.23 }, // Alphecca
		{  9.13328,  -43.4325,  2.23 }, // Suhail
		{ 13.39875,   54.9253,  2.23 }, // Mizar
		{ 20.37047,   40.2567,  2.23 }, // Sadr
		{  0.67511,   56.5372,  2.24 }, // Schedar
		{ 17.94344,   51.4889,  2.24 }, // Eltanin
		{  5.53344,   -0.2992,  2.25 }, // Mintaka
		{  0.15297,   59.1497,  2.28 }, // Caph
		{ 16.00556,  -22.6217,  2.29 }, // Dschubba
		{ 16.83606,  -34.2933,  2.29 }, // Epsilon Scorpii
		{ 14.69883,  -47.3881,  2.30 }, // Alpha Lupi
		{ 14.59178,  -42.1578,  2.31 }, // Eta Centauri
		{ 11.03069,   56.3825,  2.37 }, // Merak
		{ 14.74978,   27.0742,  2.37 }, // Izar
		{ 21.73644,    9.8750,  2.39 }, // Enif
		{ 17.70814,  -39.0300,  2.39 }, // Kappa Scorpii
		{  0.43806,  -42.3061,  2.40 }, // Ankaa
		{ 23.06292,   28.0828,  2.42 }, // Scheat
		{ 17.17297,  -15.7247,  2.43 }, // Sabik
		{ 11.89717,   53.6947,  2.44 }, // Phecda
		{ 21.30967,   62.5856,  2.45 }, // Alderamin
		{  7.40158,  -29.3031,  2.45 }, // Aludra
		{  9.36856,  -55.0108,  2.47 }, // Markeb
		{ 23.07936,   15.2053,  2.49 }, // Markab
		{  3.03800,    4.0897,  2.54 }, // Menkar
		{ 11.23514,   20.5236,  2.56 }, // Zosma
		{ 16.09061,  -19.8053,  2.62 }, // Acrab
	};

	public static final double[] mag = new double[STARS.length];
	public static final double[] rightAscensionInRadians = new double[STARS.length];
	public static final double[] declinationInRadians = new double[STARS.length];

	static {
		for (int i = 0; i < STARS.length; i++) {
			rightAscensionInRadians[i] = STARS[i][0] * Math.PI / 12.0;
			declinationInRadians[i] = STARS[i][1] * Math.PI / 180.0;
			mag[i] = STARS[i][2];
		}
	}
}
