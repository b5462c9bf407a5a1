/*
 * Builds one message from command-line arguments, fills the template's nombre and remitente
 * markers, attaches any listed files, writes the HTML preview to a file and then sends it.
 */
import java.util.Map;

import elemento.Correo;

/**
 * Ejemplo de uso de Correo: llena una plantilla, adjunta archivos, escribe la vista previa y envía.
 *
 * Uso: Ejemplo gmail|zoho remitente contraseña destinatarios [archivos...]
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        Correo correo = new Correo();
        correo.setRemitenteNombre(args[1], "Equipo de Back end", args[2]);
        correo.setDestinatario(args[3]);
        correo.setContenidoDesdeHTMLConVariables("ejemplo/plantilla.html", "Tus archivos",
                Map.of("nombre", args[3], "remitente", args[1]));
        for (int i = 4; i < args.length; i++) {
            correo.agregarArchivo(args[i]);
        }
        correo.crearHTML("target/vista-previa.html");
        // Only the exact text zoho picks Zoho, and any other first argument falls through to
        // Gmail. At least four arguments are needed because args[3] is read unconditionally.
        if (args[0].equals("zoho")) {
            correo.enviarCorreoZoho();
        } else {
            correo.enviarCorreoGmail();
        }
    }
}
