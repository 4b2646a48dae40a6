/*
 * One named setting value for a clinic, with a flag that marks it as a system setting.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class MobileSettingsEntity {

    public MobileSettingsEntity() {}

    /**
     * The key argument is stored in name.
     */
    public MobileSettingsEntity(int id, int clinicId, String key, String value, boolean system) {
        this.id = id;
        this.clinicId = clinicId;
        this.name = key;
        this.value = value;
        this.system = system;
    }
    public int id;

    public int clinicId;
    
    public String name;
    
    public String value;

    public boolean system;
}
