/*
 * Six int arrays of drawable ids, one per continent, which callers index by a country's position
 * in a list. Position 0 always holds the continent picture. Positions from 1 follow the names in
 * the trailing comments, which are sorted by the displayed name, not by the resource name. The
 * arrays are public instance fields, so each new Flags() builds its own copies. Nothing but the
 * order here ties an index to a country, so adding or removing one entry moves the flag of every
 * country after it.
 */
package com.pelnetra;

/** Flag drawables of each continent, in DialogActivity's country list order (index 0 is the continent's map). */
public class Flags
{
	/**
	 * 53 entries, indexes 0 to 52. Some resource names differ from the name in the comment, such
	 * as swaziland at 16 and cotedivore at 23. Each entry sits where its displayed name falls
	 * alphabetically, so a list sorted by resource name would pick the wrong flags from that point
	 * on.
	 */
	public int[] Africa = {
		R.drawable.africa,	// 0 Africa
		R.drawable.algeria,	// 1 Algeria
		R.drawable.angola,	// 2 Angola
		R.drawable.benin,	// 3 Benin
		R.drawable.botswana,	// 4 Botswana
		R.drawable.burkina_faso,	// 5 Burkina Faso
		R.drawable.burundi,	// 6 Burundi
		R.drawable.cameroon,	// 7 Cameroon
		R.drawable.cape_verde,	// 8 Cape Verde
		R.drawable.central_african_republic,	// 9 Central African Republic
		R.drawable.chad,	// 10 Chad
		R.drawable.comoros,	// 11 Comoros
		R.drawable.djibouti,	// 12 Djibouti
		R.drawable.egypt,	// 13 Egypt
		R.drawable.equatorial_guinea,	// 14 Equatorial Guinea
		R.drawable.eritrea,	// 15 Eritrea
		R.drawable.swaziland,	// 16 Eswatini
		R.drawable.ethiopia,	// 17 Ethiopia
		R.drawable.gabon,	// 18 Gabon
		R.drawable.the_gambia,	// 19 Gambia
		R.drawable.ghana,	// 20 Ghana
		R.drawable.guinea,	// 21 Guinea
		R.drawable.guinea_bissau,	// 22 Guinea-Bissau
		R.drawable.cotedivore,	// 23 Ivory Coast
		R.drawable.kenya,	// 24 Kenya
		R.drawable.lesotho,	// 25 Lesotho
		R.drawable.liberia,	// 26 Liberia
		R.drawable.libya,	// 27 Libya
		R.drawable.madagascar,	// 28 Madagascar
		R.drawable.malawi,	// 29 Malawi
		R.drawable.mali,	// 30 Mali
		R.drawable.mauritania,	// 31 Mauritania
		R.drawable.mauritius,	// 32 Mauritius
		R.drawable.morocco,	// 33 Morocco
		R.drawable.mozambique,	// 34 Mozambique
		R.drawable.namibia,	// 35 Namibia
		R.drawable.niger,	// 36 Niger
		R.drawable.nigeria,	// 37 Nigeria
		R.drawable.congo,	// 38 Republic of the Congo
		R.drawable.rwanda,	// 39 Rwanda
		R.drawable.sao_tome_and_principe,	// 40 Sao Tome and Principe
		R.drawable.senegal,	// 41 Senegal
		R.drawable.seychelles,	// 42 Seychelles
		R.drawable.sierra_leone,	// 43 Sierra Leone
		R.drawable.somalia,	// 44 Somalia
		R.drawable.south_africa,	// 45 South Africa
		R.drawable.sudan,	// 46 Sudan
		R.drawable.tanzania,	// 47 Tanzania
		R.drawable.togo,	// 48 Togo
		R.drawable.tunisia,	// 49 Tunisia
		R.drawable.uganda,	// 50 Uganda
		R.drawable.zambia,	// 51 Zambia
		R.drawable.zimbabwe	// 52 Zimbabwe
	};
	/**
	 * 48 entries, indexes 0 to 47. An index of 48 or more from a longer country list throws
	 * ArrayIndexOutOfBoundsException. A shorter list leaves the last flags unreached.
	 */
	public int[] Asia = {
		R.drawable.asia,	// 0 Asia
		R.drawable.afghanistan,	// 1 Afghanistan
		R.drawable.armenia,	// 2 Armenia
		R.drawable.azerbaijan,	// 3 Azerbaijan
		R.drawable.bahrain,	// 4 Bahrain
		R.drawable.bangladesh,	// 5 Bangladesh
		R.drawable.bhutan,	// 6 Bhutan
		R.drawable.brunei,	// 7 Brunei
		R.drawable.cambodia,	// 8 Cambodia
		R.drawable.china,	// 9 China
		R.drawable.east_timor,	// 10 East Timor
		R.drawable.georgia,	// 11 Georgia
		R.drawable.india,	// 12 India
		R.drawable.indonesia,	// 13 Indonesia
		R.drawable.iran,	// 14 Iran
		R.drawable.iraq,	// 15 Iraq
		R.drawable.israel,	// 16 Israel
		R.drawable.japan,	// 17 Japan
		R.drawable.jordan,	// 18 Jordan
		R.drawable.kazakhstan,	// 19 Kazakhstan
		R.drawable.kuwait,	// 20 Kuwait
		R.drawable.kyrgyzstan,	// 21 Kyrgyzstan
		R.drawable.laos,	// 22 Laos
		R.drawable.lebanon,	// 23 Lebanon
		R.drawable.malaysia,	// 24 Malaysia
		R.drawable.maldives,	// 25 Maldives
		R.drawable.mongolia,	// 26 Mongolia
		R.drawable.myanmar,	// 27 Myanmar
		R.drawable.nepal,	// 28 Nepal
		R.drawable.north_korea,	// 29 North Korea
		R.drawable.oman,	// 30 Oman
		R.drawable.pakistan,	// 31 Pakistan
		R.drawable.phillipines,	// 32 Philippines
		R.drawable.qatar,	// 33 Qatar
		R.drawable.saudi_arabia,	// 34 Saudi Arabia
		R.drawable.singapore,	// 35 Singapore
		R.drawable.south_korea,	// 36 South Korea
		R.drawable.srilanka,	// 37 Sri Lanka
		R.drawable.syria,	// 38 Syria
		R.drawable.taiwan,	// 39 Taiwan
		R.drawable.tajikistan,	// 40 Tajikistan
		R.drawable.thailand,	// 41 Thailand
		R.drawable.turkey,	// 42 Turkey
		R.drawable.turkmenistan,	// 43 Turkmenistan
		R.drawable.unitedarabemirates,	// 44 United Arab Emirates
		R.drawable.uzbekistan,	// 45 Uzbekistan
		R.drawable.vietnam,	// 46 Vietnam
		R.drawable.yemen	// 47 Yemen
	};
	/**
	 * 45 entries, indexes 0 to 44. macedonia sits at 30 under North Macedonia, between Netherlands
	 * and Norway, because the order follows the displayed name.
	 */
	public int[] Europe = {
		R.drawable.europe,	// 0 Europe
		R.drawable.albania,	// 1 Albania
		R.drawable.andorra,	// 2 Andorra
		R.drawable.austria,	// 3 Austria
		R.drawable.belarus,	// 4 Belarus
		R.drawable.belgium,	// 5 Belgium
		R.drawable.bosnia_and_herzegovina,	// 6 Bosnia and Herzegovina
		R.drawable.bulgaria,	// 7 Bulgaria
		R.drawable.croatia,	// 8 Croatia
		R.drawable.cyprus,	// 9 Cyprus
		R.drawable.czech_republic,	// 10 Czech Republic
		R.drawable.denmark,	// 11 Denmark
		R.drawable.estonia,	// 12 Estonia
		R.drawable.finland,	// 13 Finland
		R.drawable.france,	// 14 France
		R.drawable.germany,	// 15 Germany
		R.drawable.greece,	// 16 Greece
		R.drawable.hungary,	// 17 Hungary
		R.drawable.iceland,	// 18 Iceland
		R.drawable.ireland,	// 19 Ireland
		R.drawable.italy,	// 20 Italy
		R.drawable.latvia,	// 21 Latvia
		R.drawable.liechtenstein,	// 22 Liechtenstein
		R.drawable.lithuania,	// 23 Lithuania
		R.drawable.luxembourg,	// 24 Luxembourg
		R.drawable.malta,	// 25 Malta
		R.drawable.moldova,	// 26 Moldova
		R.drawable.monaco,	// 27 Monaco
		R.drawable.montenegro,	// 28 Montenegro
		R.drawable.netherlands,	// 29 Netherlands
		R.drawable.macedonia,	// 30 North Macedonia
		R.drawable.norway,	// 31 Norway
		R.drawable.poland,	// 32 Poland
		R.drawable.portugal,	// 33 Portugal
		R.drawable.romania,	// 34 Romania
		R.drawable.russia,	// 35 Russia
		R.drawable.san_marino,	// 36 San Marino
		R.drawable.serbia,	// 37 Serbia
		R.drawable.sloakia,	// 38 Slovakia
		R.drawable.slovenia,	// 39 Slovenia
		R.drawable.spain,	// 40 Spain
		R.drawable.sweden,	// 41 Sweden
		R.drawable.switzerland,	// 42 Switzerland
		R.drawable.ukraine,	// 43 Ukraine
		R.drawable.united_kingdom	// 44 United Kingdom
	};
	/**
	 * 24 entries, indexes 0 to 23. The list ends with usa at 23 for United States.
	 */
	public int[] NorthAmerica = {
		R.drawable.north_america,	// 0 North America
		R.drawable.antigua_and_barbuda,	// 1 Antigua and Barbuda
		R.drawable.the_bahamas,	// 2 Bahamas
		R.drawable.barbados,	// 3 Barbados
		R.drawable.belize,	// 4 Belize
		R.drawable.canada,	// 5 Canada
		R.drawable.costa_rica,	// 6 Costa Rica
		R.drawable.cuba,	// 7 Cuba
		R.drawable.dominica,	// 8 Dominica
		R.drawable.dominican_republic,	// 9 Dominican Republic
		R.drawable.el_salvador,	// 10 El Salvador
		R.drawable.grenada,	// 11 Grenada
		R.drawable.guatemala,	// 12 Guatemala
		R.drawable.haiti,	// 13 Haiti
		R.drawable.honduras,	// 14 Honduras
		R.drawable.jamaica,	// 15 Jamaica
		R.drawable.mexico,	// 16 Mexico
		R.drawable.nicaragua,	// 17 Nicaragua
		R.drawable.panama,	// 18 Panama
		R.drawable.saint_kitts_and_nevis,	// 19 Saint Kitts and Nevis
		R.drawable.saint_lucia,	// 20 Saint Lucia
		R.drawable.saintvincentandthegrenadines,	// 21 Saint Vincent and the Grenadines
		R.drawable.trinidad_and_tobago,	// 22 Trinidad and Tobago
		R.drawable.usa	// 23 United States
	};
	/**
	 * 13 entries, indexes 0 to 12. This is the shortest table, so any index above 12 fails here
	 * first.
	 */
	public int[] SouthAmerica = {
		R.drawable.south_america,	// 0 South America
		R.drawable.argentina,	// 1 Argentina
		R.drawable.bolivia,	// 2 Bolivia
		R.drawable.brazil,	// 3 Brazil
		R.drawable.chile,	// 4 Chile
		R.drawable.colombia,	// 5 Colombia
		R.drawable.ecuador,	// 6 Ecuador
		R.drawable.guyana,	// 7 Guyana
		R.drawable.paraguay,	// 8 Paraguay
		R.drawable.peru,	// 9 Peru
		R.drawable.suriname,	// 10 Suriname
		R.drawable.uruguay,	// 11 Uruguay
		R.drawable.venezuela	// 12 Venezuela
	};
	/**
	 * 15 entries, indexes 0 to 14. australiac at 0 is the continent picture and australia at 1 is
	 * the country's flag. Swapping the two would show the map where the country Australia expects
	 * its flag.
	 */
	public int[] Australia = {
		R.drawable.australiac,	// 0 Australia
		R.drawable.australia,	// 1 Australia
		R.drawable.fiji,	// 2 Fiji
		R.drawable.kiribati,	// 3 Kiribati
		R.drawable.marshallislands,	// 4 Marshall Islands
		R.drawable.federatedstatesofmicronesia,	// 5 Micronesia
		R.drawable.nauru,	// 6 Nauru
		R.drawable.new_zealand,	// 7 New Zealand
		R.drawable.palau,	// 8 Palau
		R.drawable.papua_new_guinea,	// 9 Papua New Guinea
		R.drawable.samoa,	// 10 Samoa
		R.drawable.solomon_islands,	// 11 Solomon Islands
		R.drawable.tonga,	// 12 Tonga
		R.drawable.tuvalu,	// 13 Tuvalu
		R.drawable.vanuatu	// 14 Vanuatu
	};
}
