/*
 * Lists vehicle makes and maps each one to a broader Manufacturer group. toManufacturer uses
 * fall-through case groups so that related brands return the same value. Any constant without its
 * own case ends up as Manufacturer.UNKNOWN.
 */
package com.sybedor.api.external;

import com.sybedor.Manufacturer;

/**
 * 
 * An enumeration of most of the makes of vehicle in the US.
 *
 */
public enum LVMMake {
	Acura,
	AlfaRomeo,
	AstonMartin,
	Audi,
	Bentley,
	BMW,
	Bugatti,
	Buick,
	Cadillac,
	Chevrolet,
	Citroen,
	Geo,
	Hummer,
	Chrysler,
	Daewoo,
	Daihatsu,
	Dodge,
	Eagle,
	Ferrari,
	Fiat, 
	Ford, 
	GM_Electric, 
	GM, 
	GMC, 
	Honda, 
	Hyundai, 
	Infiniti, 
	Isuzu, 
	Jaguar, 
	Jeep, 
	Kia,
	Lamborghini,
	LandRover,
	Lexus,
	Lincoln,
	Lotus,
	Maserati,
	Mazda,
	Mercedes_Benz,
	Mercury,
	McLaren,
	Mini,
	Mitsubishi, 
	Nissan, 
	Nissan_Infiniti, 
	Oldsmobile, 
	Opel, 
	Peugeot, 
	Plymouth, 
	Pontiac, 
	Pontiac_Buick, 
	Porsche,
	Renault, 
	RollsRoyce,
	Saab,
	Saturn, 
	Scion,
	Seat,
	Smart,
	Subaru,
	Suzuki,
	Think,
	Toyota,
	Toyota_Scion,
	Volkswagen,
	Volvo, 
	OTHER,
	UNKNOWN;
	
	/**
	 * Each case group falls through to one return. For example, Jeep falls through with Dodge,
	 * Fiat and the others to return CHRYSLER, and Mini returns BMW.
	 */
	public Manufacturer toManufacturer(){
		switch(this){
		case AlfaRomeo:
		case Chrysler:
		case Dodge:
		case Eagle:
		case Ferrari:
		case Fiat:
		case Jeep:
		case Maserati:
		case Plymouth:
			return Manufacturer.CHRYSLER;
		case BMW:
		case Mini:
		case RollsRoyce:
			return Manufacturer.BMW;
		case Ford:
		case Mercury:
		case Lincoln:
			return Manufacturer.FORD;
		case GM:
		case GM_Electric:
		case GMC:
		case Geo:
		case Hummer:
		case Buick:
		case Chevrolet:
		case Cadillac:
		case Daewoo:
		case Daihatsu:
		case Isuzu:
		case Oldsmobile:
		case Opel:
		case Pontiac:
		case Saab:
		case Saturn:
			return Manufacturer.GM;
		case Acura:
		case Honda:
			return Manufacturer.HONDA;
		case Hyundai:
		case Kia:
			return Manufacturer.HYUNDAI;
		case Mazda:
			return Manufacturer.MAZDA;
		case Mercedes_Benz:
		case Smart:
			return Manufacturer.MERCEDES;
		case Mitsubishi:
			return Manufacturer.MITSUBISHI;
		case Nissan:
		case Infiniti:
		case Renault:
			return Manufacturer.NISSAN;
		case Scion:
		case Seat:
		case Lexus:
		case Toyota:
		case Toyota_Scion:
			return Manufacturer.TOYOTA;
		case Bentley:
		case Audi:
		case Volkswagen:
		case Lamborghini:
			return Manufacturer.VOLKSWAGEN;
		case Subaru:
			return Manufacturer.SUBARU;
		// OTHER and UNKNOWN are listed but behave like default. Default also catches every
		// constant that has no case, such as Porsche, Volvo, Suzuki or Nissan_Infiniti, and
		// returns UNKNOWN for them.
		case OTHER:
		case UNKNOWN:
		default:
			return Manufacturer.UNKNOWN;
		}
	}

}
