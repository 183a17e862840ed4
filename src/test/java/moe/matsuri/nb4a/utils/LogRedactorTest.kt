/*
 * Tests the redactor on one profile-like line: secrets, URL user parts, UUIDs and device paths are
 * always hidden; server addresses only when hideAddresses is set. Plain JUnit.
 */
package moe.matsuri.nb4a.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class LogRedactorTest {
    private val line = "{\"server\": \"1.2.3.4\", \"password\": \"hunter2\"} " +
        "vless://0f9e8d7c-1111-2222-3333-444455556666@example.org:443?token=abc " +
        "read /data/user/0/app/files/x at 12:30:45"

    @Test
    fun hidesSecretsAlwaysAndAddressesOnRequest() {
        assertEquals(
            "{\"server\": \"1.2.3.4\", \"password\": \"***\"} vless://***@example.org:443?token=*** " +
                "read *** at 12:30:45",
            LogRedactor(false).redact(line),
        )
        assertEquals(
            "{\"server\": \"***\", \"password\": \"***\"} vless://***@example.org:443?token=*** " +
                "read *** at 12:30:45",
            LogRedactor(true).redact(line),
        )
    }
}
