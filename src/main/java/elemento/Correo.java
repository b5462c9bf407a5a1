package elemento;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Clase para construir y enviar correos electrónicos desde Gmail o Zoho.
 * Soporta cuerpo en texto o HTML, archivos adjuntos y destinatarios en copia.
 */
public class Correo {

    private String remitente;
    private String nombreRemitente;
    private String contrasena;
    private String destinatario;
    private String asunto;
    private String cuerpo;
    private List<File> archivosAdjuntos = new ArrayList<>();
    private String destinatarioCC;
    private String destinatarioCCO;

    /**
     * Establece el remitente y su contraseña de acceso.
     *
     * @param email Dirección de correo del remitente
     * @param pass Contraseña de autenticación SMTP
     */
    public void setRemitente(String email, String pass) {
        this.remitente = email;
        this.contrasena = pass;
    }

    /**
     * Establece el remitente junto con su nombre visible y su contraseña.
     *
     * @param email Dirección de correo del remitente
     * @param name Nombre visible del remitente
     * @param pass Contraseña de autenticación SMTP
     */
    public void setRemitenteNombre(String email, String name, String pass) {
        this.remitente = email;
        this.nombreRemitente = name;
        this.contrasena = pass;
    }

    /**
     * Establece la dirección principal del destinatario.
     *
     * @param mail Dirección de correo del destinatario
     */
    public void setDestinatario(String mail) {
        this.destinatario = mail;
    }

    /**
     * Asigna al menos un destinatario en copia.
     *
     * @param ccAddress Dirección CC
     */
    public void setDestinatarioCC(String ccAddress) {
        this.destinatarioCC = ccAddress;
    }

    /**
     * Asigna al menos un destinatario en copia oculta.
     *
     * @param bccAddress Dirección CCO
     */
    public void setDestinatarioCCO(String bccAddress) {
        this.destinatarioCCO = bccAddress;
    }

    /**
     * Establece el asunto y el cuerpo del mensaje manualmente.
     *
     * @param subject Asunto del correo
     * @param body Contenido del mensaje
     */
    public void setContenido(String subject, String body) {
        this.asunto = subject;
        this.cuerpo = body;
    }

    /**
     * Agrega un archivo a la lista de adjuntos.
     *
     * @param path Ruta del archivo
     */
    public void agregarArchivo(String path) {
        File adjunto = new File(path);
        // Existence is checked only here, when the file is added. A missing path is reported and
        // skipped, while the same path added twice is attached twice.
        if (adjunto.exists()) {
            archivosAdjuntos.add(adjunto);
        } else {
            System.err.println("❌ Archivo no encontrado: " + path);
        }
    }

    /**
     * Genera un archivo HTML local con contenido basado en el cuerpo actual.
     *
     * @param rutaDestino Ruta donde se guardará el HTML
     * @throws IOException Si ocurre un error al escribir el archivo
     */
    public void crearHTML(String rutaDestino) throws IOException {
        FileWriter fw = new FileWriter(rutaDestino);
        fw.write("<html><body>");
        // The body is written as-is inside one paragraph. A null body is written as the text
        // "null".
        fw.write("<p> " + cuerpo + "</p>");
        fw.write("</body></html>");
        fw.close();
        System.out.println("✅ Archivo HTML generado.");
    }

    /**
     * Construye el cuerpo del mensaje incluyendo imágenes y PDFs embebidos.
     *
     * @return Parte MIME con el contenido HTML
     * @throws MessagingException Si hay error al construir el cuerpo
     */
    private MimeBodyPart crearCuerpoConArchivos() throws MessagingException {
        MimeBodyPart mbpCuerpo = new MimeBodyPart();
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html><body>");
        htmlBuilder.append("<p>").append(cuerpo).append("</p>");

        int index = 1;
        for (File archivo : archivosAdjuntos) {
            String nombreLower = archivo.getName().toLowerCase();
            // The index advances for every file, embedded or not, so "archivoN" names the Nth
            // entry of archivosAdjuntos. The send loops number Content-IDs the same way. With
            // [a.txt, b.png], b.png becomes archivo2 in both places, and the references only match
            // while both loops walk the same list in the same order.
            String cid = "archivo" + index++;
            // This extension pattern is repeated in both send methods. The three copies must stay
            // equal, or an embed would point at a part sent as a plain attachment. matches() tests
            // the whole name after lowercasing, so "FOTO.PNG" qualifies but "foto.png.txt" does
            // not.
            if (nombreLower.matches(".*\\.(jpg|jpeg|png|gif|bmp|pdf)")) {
                htmlBuilder.append("<p><embed src='cid:").append(cid).append("' width='600' height='400'></embed></p>");
            } else {
                htmlBuilder.append("<p>Archivo adjunto: ").append(archivo.getName()).append("</p>");
            }
        }

        htmlBuilder.append("</body></html>");
        mbpCuerpo.setContent(htmlBuilder.toString(), "text/html; charset=UTF-8");
        return mbpCuerpo;
    }

    /**
     * Asigna el contenido HTML desde un archivo existente.
     *
     * @param rutaHTML Ruta del archivo HTML
     * @param asuntoTemplate Asunto del mensaje
     * @throws IOException Si el archivo no existe o es inválido
     */
    public void setContenidoDesdeHTML(String rutaHTML, String asuntoTemplate) throws IOException {
        File archivo = new File(rutaHTML);
        if (!archivo.exists()) {
            throw new IOException("El archivo HTML no existe: " + rutaHTML);
        }

        StringBuilder contenido = new StringBuilder();
        // Every line, including the last, gets "\n" appended, so line endings come out as "\n" and
        // the result always ends with one.
        try (Stream<String> lineas = Files.lines(archivo.toPath())) {
            lineas.forEach(linea -> contenido.append(linea).append("\n"));
        }

        this.asunto = asuntoTemplate;
        this.cuerpo = contenido.toString();
    }

    /**
     * Asigna el contenido HTML desde un archivo, reemplazando variables dentro del cuerpo.
     *
     * @param rutaHTML Ruta del archivo HTML
     * @param asuntoTemplate Asunto del mensaje
     * @param variables Mapa con claves y valores para reemplazar
     * @throws IOException Si el archivo no existe
     */
    public void setContenidoDesdeHTMLConVariables(String rutaHTML, String asuntoTemplate, Map<String, String> variables) throws IOException {
        File archivo = new File(rutaHTML);
        if (!archivo.exists()) {
            throw new IOException("El archivo HTML no existe: " + rutaHTML);
        }

        StringBuilder contenido = new StringBuilder();
        try (Stream<String> lineas = Files.lines(archivo.toPath())) {
            lineas.forEach(linea -> contenido.append(linea).append("\n"));
        }

        String cuerpoProcesado = contenido.toString();
        // Each "${clave}" is replaced literally, every occurrence, with no regex. For example,
        // "Hola ${nombre}" with nombre=Ana gives "Hola Ana". Markers with no key stay as written.
        // A value that contains another marker may or may not be replaced, depending on map
        // iteration order. A null value makes String.replace throw.
        for (String clave : variables.keySet()) {
            String marcador = "${" + clave + "}";
            String valor = variables.get(clave);
            cuerpoProcesado = cuerpoProcesado.replace(marcador, valor);
        }

        this.asunto = asuntoTemplate;
        this.cuerpo = cuerpoProcesado;
    }

    /**
     * Envía el correo usando servidor SMTP de Gmail con configuración TLS.
     *
     * @throws MessagingException Si hay error durante la autenticación o envío
     */
    public void enviarCorreoGmail() throws MessagingException {
        Properties propiedades = new Properties();
        propiedades.put("mail.smtp.host", "smtp.gmail.com");
        propiedades.put("mail.smtp.port", "587");
        propiedades.put("mail.smtp.auth", "true");
        // Port 587 starts unencrypted and is upgraded with STARTTLS before authenticating.
        propiedades.put("mail.smtp.starttls.enable", "true");

        // The credentials are read from the fields when the session authenticates during
        // Transport.send, so their values at send time are the ones used.
        Session sesion = Session.getInstance(propiedades, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(remitente, contrasena);
            }
        });

        Message mensaje = new MimeMessage(sesion);
        // Without a non-empty display name, only the bare address is set as sender.
        if (nombreRemitente != null && !nombreRemitente.isEmpty()) {
            try {
                mensaje.setFrom(new InternetAddress(remitente, nombreRemitente));
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Correo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            mensaje.setFrom(new InternetAddress(remitente));
        }
        // InternetAddress.parse accepts a comma-separated list, so one string can hold several
        // recipients. The same holds for CC and CCO.
        mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
        if (destinatarioCC != null && !destinatarioCC.isEmpty()) {
            mensaje.setRecipients(Message.RecipientType.CC, InternetAddress.parse(destinatarioCC));
        }
        if (destinatarioCCO != null && !destinatarioCCO.isEmpty()) {
            mensaje.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(destinatarioCCO));
        }

        mensaje.setSubject(asunto);

        // The HTML body must be the first part, since the inline parts that follow are referenced
        // from it.
        Multipart contenidoFinal = new MimeMultipart();
        contenidoFinal.addBodyPart(crearCuerpoConArchivos());

        int contador = 1;
        for (File f : archivosAdjuntos) {
            MimeBodyPart partAdjunto = new MimeBodyPart();
            FileDataSource fileData = new FileDataSource(f);
            partAdjunto.setDataHandler(new DataHandler(fileData));
            partAdjunto.setFileName(f.getName());
            if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|pdf)")) {
                // Angle brackets are part of the Content-ID value. The body refers to the same
                // part as "cid:archivoN" without them.
                partAdjunto.setHeader("Content-ID", "<archivo" + contador + ">");
                partAdjunto.setDisposition(MimeBodyPart.INLINE);
            } else {
                partAdjunto.setDisposition(MimeBodyPart.ATTACHMENT);
            }
            contenidoFinal.addBodyPart(partAdjunto);
            contador++;
        }
        mensaje.setContent(contenidoFinal);
        Transport.send(mensaje);
        System.out.println("✅ Correo enviado correctamente.");
    }

    /**
     * Envía el correo usando servidor SMTP de Zoho con configuración TLS.
     *
     * @throws MessagingException Si hay error durante la autenticación o envío
     */
    public void enviarCorreoZoho() throws MessagingException {
        // This setup and the message building below repeat enviarCorreoGmail step for step, with
        // only the host differing. Changes must be applied to both methods.
        Properties propiedades = new Properties();
        propiedades.put("mail.smtp.host", "smtp.zoho.com");
        propiedades.put("mail.smtp.port", "587");
        propiedades.put("mail.smtp.auth", "true");
        propiedades.put("mail.smtp.starttls.enable", "true");

        Session sesion = Session.getInstance(propiedades, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(remitente, contrasena);
            }
        });

        Message mensaje = new MimeMessage(sesion);
        if (nombreRemitente != null && !nombreRemitente.isEmpty()) {
            try {
                mensaje.setFrom(new InternetAddress(remitente, nombreRemitente));
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Correo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            mensaje.setFrom(new InternetAddress(remitente));
        }
        mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
        if (destinatarioCC != null && !destinatarioCC.isEmpty()) {
            mensaje.setRecipients(Message.RecipientType.CC, InternetAddress.parse(destinatarioCC));
        }
        if (destinatarioCCO != null && !destinatarioCCO.isEmpty()) {
            mensaje.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(destinatarioCCO));
        }

        mensaje.setSubject(asunto);

        Multipart contenidoFinal = new MimeMultipart();
        contenidoFinal.addBodyPart(crearCuerpoConArchivos());

        int contador = 1;
        for (File f : archivosAdjuntos) {
            MimeBodyPart partAdjunto = new MimeBodyPart();
            FileDataSource fileData = new FileDataSource(f);
            partAdjunto.setDataHandler(new DataHandler(fileData));
            partAdjunto.setFileName(f.getName());
            if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|pdf)")) {
                // Must keep the same numbering and pattern as crearCuerpoConArchivos, as in
                // enviarCorreoGmail.
                partAdjunto.setHeader("Content-ID", "<archivo" + contador + ">");
                partAdjunto.setDisposition(MimeBodyPart.INLINE);
            } else {
                partAdjunto.setDisposition(MimeBodyPart.ATTACHMENT);
            }
            contenidoFinal.addBodyPart(partAdjunto);
            contador++;
        }

        mensaje.setContent(contenidoFinal);
        Transport.send(mensaje);
        System.out.println("✅ Correo enviado correctamente.");
    }
}
