package com.sybedor.api.external.battery.infopassing;

public class BatteryInfo {

    /**
     * Describes the various types of battery manufacturers
     */
    public enum Manufacturer {
        /**
         * toString() prints these constant names, so renaming one changes its output.
         */
        Akuma,
        Banner,
        Baoding,
        Deka_East_Penn_EPM,
        Deka_East_Penn_EPN,
        Exide,
        Johnson_Controls_JCB,
        Johnson_Controls_JCI,
        Moll,
        /**
         * Varta_VA0 (digit zero) and Varta_VAO (letter O) are separate constants, as are the two
         * Deka and the two Johnson Controls entries.
         */
        Varta_VA0,
        Varta_VAO,
        Other,
    }

    /**
     * Describes the various battery technologies
     */
    public enum Technology{
        AGM,
        Binary_AGM,
        EMB_Enhanced_Flooded_Plus,
        Enhanced_Flooded_EFB,
        Gel,
        Lithium_Ion,
        NASS_Wet_Flooded,
        Ultracap,
        Wickel_12V,
        Wickel_6V,
        Other,
    }

    /**
     * Never null after construction, because the constructor turns a null argument into an empty
     * string; there are no setters.
     */
    private String partNumber = "";
    private String serialNumber = "";
    private final int capacityInAh;
    /**
     * Technology and manufacturer are stored as passed and may be null; toString() then prints
     * "null".
     */
    private final Technology technology;
    private final Manufacturer manufacturer;

    /**
     * A structure to store information related to the battery
     * @param capacityInAh the rating of the battery in amp-hours
     * @param partNumber the part number of the battery, or null for none
     * @param serialNumber the serial number of the battery, or null for none
     * @param technology the technology of the battery
     * @param manufacturer the manufacturer of the battery
     */
    public BatteryInfo(final int capacityInAh, final String partNumber, final String serialNumber, final Technology technology, final Manufacturer manufacturer) {
        // No range check is made, so a capacity of zero or a negative value is kept as given.
        this.capacityInAh = capacityInAh;
        this.partNumber = partNumber == null ? "" : partNumber;
        this.serialNumber = serialNumber == null ? "" : serialNumber;
        this.technology = technology;
        this.manufacturer = manufacturer;
    }

    @Override
    public String toString() {
        return "BatteryInfo{" +
                "capacityInAh=" + capacityInAh +
                ", partNumber='" + partNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", technology=" + technology +
                ", manufacturer=" + manufacturer +
                '}';
    }

    /**
     * {@link #capacityInAh} is a const value and cannot be changed
     * @return integer representing the rated battery capacity
     */
    public int getCapacityInAh() { return capacityInAh; }

    /**
     * {@link #manufacturer} is a const value and cannot be changed
     * @return {@link Manufacturer} enum value
     */
    public Manufacturer getManufacturer() { return manufacturer; }

    /**
     * @return string representing the part number
     */
    public String getPartNumber() { return partNumber; }

    /**
     * @return string representing the serial number
     */
    public String getSerialNumber() { return serialNumber; }

    /**
     * {@link #technology} is a const value and cannot be changed
     * @return {@link Technology} enum value
     */
    public Technology getTechnology() { return technology; }

}
