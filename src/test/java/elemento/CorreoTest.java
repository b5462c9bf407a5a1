/*
 * Exercises Correo end to end by sending through its Gmail and Zoho methods into an in-process
 * GreenMail SMTP server, then inspecting what arrived or the preview file that crearHTML writes.
 * Each sending test treats getReceivedMessages()[0] as its own message. Template and attachment
 * files are written into a per-test temporary directory, and the tests check the exact wrapping
 * and substitution Correo applies.
 */
package elemento;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Pruebas de Correo: GreenMail en 127.0.0.1:587 recibe lo que se envía a Gmail y a Zoho, cuyos
 * nombres apuntan a este equipo por stubs/hosts.
 */
class CorreoTest {

    /**
     * Authentication is disabled, so the clave passwords given to Correo are never checked. The
     * server listens on 587 so that both the Gmail and Zoho sends reach it.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(587, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @TempDir
    Path dir;

    /**
     * The cast holds because every message sent in these tests is multipart, with the HTML body as
     * part 0.
     */
    private static MimeMultipart partes(MimeMessage mensaje) throws Exception {
        return (MimeMultipart) mensaje.getContent();
    }

    @Test
    void enviarCorreoGmailLlegaATodosLosDestinatarios() throws Exception {
        Correo correo = new Correo();
        correo.setRemitenteNombre("ana@gmail.com", "Ana Perez", "clave");
        correo.setDestinatario("luis@example.com, eva@example.com");
        correo.setDestinatarioCC("cc@example.com");
        correo.setDestinatarioCCO("oculto@example.com");
        correo.setContenido("Codigo 42", "Tu código es 42 — señor");
        correo.enviarCorreoGmail();

        // Each address, including the CC and the hidden copy, must own an inbox holding exactly
        // one message. This shows that the comma-separated destinatario string was split into two
        // recipients.
        for (String direccion : new String[] {"luis@example.com", "eva@example.com", "cc@example.com", "oculto@example.com"}) {
            GreenMailUser usuario = greenMail.getUserManager().getUserByEmail(direccion);
            assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(usuario).getMessageCount(), direccion);
        }
        MimeMessage recibido = greenMail.getReceivedMessages()[0];
        InternetAddress de = (InternetAddress) recibido.getFrom()[0];
        assertEquals("Ana Perez", de.getPersonal());
        assertEquals("ana@gmail.com", de.getAddress());
        assertEquals("Codigo 42", recibido.getSubject());
        // The hidden copy is delivered, yet no Bcc header appears in the received message.
        assertNull(recibido.getHeader("Bcc"));
        String html = (String) partes(recibido).getBodyPart(0).getContent();
        // Non-ASCII characters such as ó, — and ñ must survive encoding unchanged, and
        // setContenido wraps the plain body in a p element.
        assertTrue(html.contains("<p>Tu código es 42 — señor</p>"), html);
    }

    @Test
    void enviarCorreoZohoSinNombreUsaLaDireccion() throws Exception {
        Correo correo = new Correo();
        correo.setRemitente("ana@zoho.com", "clave");
        correo.setDestinatario("luis@example.com");
        correo.setContenido("Hola", "Hola");
        correo.enviarCorreoZoho();

        // With no display name set, From is the bare address, unlike the named sender checked in
        // the Gmail test.
        assertEquals("ana@zoho.com", greenMail.getReceivedMessages()[0].getHeader("From", null));
    }

    @Test
    void agregarArchivoIncrustaImagenesYAdjuntaElResto() throws Exception {
        Path texto = Files.writeString(dir.resolve("notas.txt"), "notas");
        Path imagen = Files.write(dir.resolve("FOTO.PNG"), new byte[] {1, 2, 3});
        Correo correo = new Correo();
        correo.setRemitente("ana@gmail.com", "clave");
        correo.setDestinatario("luis@example.com");
        correo.setContenido("Archivos", "Mira");
        correo.agregarArchivo(texto.toString());
        correo.agregarArchivo(imagen.toString());
        // A path that does not exist is added as well, to show that it produces no part.
        correo.agregarArchivo(dir.resolve("no-existe.pdf").toString());
        correo.enviarCorreoGmail();

        MimeMultipart partes = partes(greenMail.getReceivedMessages()[0]);
        // The three parts are the HTML body, the text attachment and the inline image, so the
        // missing PDF was skipped.
        assertEquals(3, partes.getCount());
        String html = (String) partes.getBodyPart(0).getContent();
        // The image was the second file added, so its content id is archivo2. The uppercase
        // FOTO.PNG still counted as an image.
        assertTrue(html.contains("src='cid:archivo2'"), html);
        assertTrue(html.contains("Archivo adjunto: notas.txt"), html);
        MimeBodyPart adjunto = (MimeBodyPart) partes.getBodyPart(1);
        assertEquals(Part.ATTACHMENT, adjunto.getDisposition());
        assertEquals("notas.txt", adjunto.getFileName());
        MimeBodyPart incrustado = (MimeBodyPart) partes.getBodyPart(2);
        assertEquals(Part.INLINE, incrustado.getDisposition());
        assertEquals("<archivo2>", incrustado.getContentID());
    }

    @Test
    void setContenidoDesdeHTMLLeeElArchivo() throws Exception {
        Correo correo = new Correo();
        // A missing template fails in the setter itself with IOException.
        assertThrows(java.io.IOException.class,
                () -> correo.setContenidoDesdeHTML(dir.resolve("falta.html").toString(), "Asunto"));

        Path plantilla = Files.writeString(dir.resolve("cuerpo.html"), "<b>uno</b>\r\ndos");
        correo.setContenidoDesdeHTML(plantilla.toString(), "Asunto");
        Path vista = dir.resolve("vista.html");
        correo.crearHTML(vista.toString());
        // The CR is dropped and a LF follows each line, and a single space opens the p wrapper:
        // <b>uno</b>\r\ndos becomes " <b>uno</b>\ndos\n".
        assertEquals("<html><body><p> <b>uno</b>\ndos\n</p></body></html>", Files.readString(vista));
    }

    @Test
    void setContenidoDesdeHTMLConVariablesReemplazaCadaMarcador() throws Exception {
        Path plantilla = Files.writeString(dir.resolve("plantilla.html"), "${nombre} y ${nombre}, ${dia} ${otro}");
        Correo correo = new Correo();
        correo.setContenidoDesdeHTMLConVariables(plantilla.toString(), "Asunto",
                Map.of("nombre", "Ana", "dia", "lunes"));
        Path vista = dir.resolve("vista.html");
        correo.crearHTML(vista.toString());
        // Every occurrence of a known key is replaced, so both ${nombre} become Ana. ${otro} is
        // absent from the map and stays as written.
        assertEquals("<html><body><p> Ana y Ana, lunes ${otro}\n</p></body></html>", Files.readString(vista));
    }
}
