/*
 * Converts one image file between PNG and JPEG XL. It reads the whole input into memory, decodes
 * it with AnimationImage, detects the input's own format from the same bytes and writes the image
 * out; PNG input becomes JPEG XL and any other detected format becomes PNG.
 */
import com.zigythebird.playeranimcore.animation.AnimationImage;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.drasaria.smalt.image.ImageFormat;

/**
 * Reads a PNG or JPEG XL image through AnimationImage and writes it out in the other format.
 *
 * <p>Usage: {@code ConvertImage input.(png|jxl) output}
 */
public class ConvertImage {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ConvertImage input.(png|jxl) output");
            System.exit(2);
        }
        // The bytes are held once and read twice, first by the decoder and then by format
        // detection.
        byte[] file = Files.readAllBytes(Path.of(args[0]));
        AnimationImage image = AnimationImage.decode(file);
        // orElseThrow ends the run with NoSuchElementException when detection finds no format.
        ImageFormat source = ImageFormat.detect(file, file.length).orElseThrow();
        ImageFormat target = source == ImageFormat.PNG ? ImageFormat.JXL : ImageFormat.PNG;
        try (OutputStream out = Files.newOutputStream(Path.of(args[1]))) {
            image.write(target, out);
        }
        System.out.println(image.width() + "x" + image.height() + " " + source + " written as " + target + " to " + args[1]);
    }
}
