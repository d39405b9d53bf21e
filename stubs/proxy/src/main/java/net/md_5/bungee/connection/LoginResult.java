// Stand-in for the BungeeCord proxy: the profile a player logged in with (id, name, properties such
// as the skin textures), read by plug-ins from the pending connection's getLoginProfile().
package net.md_5.bungee.connection;

import net.md_5.bungee.protocol.data.Property;

public class LoginResult {

    private final String id;
    private final String name;
    private final Property[] properties;

    public LoginResult(String id, String name, Property[] properties) {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public Property[] getProperties() { return properties; }
}
