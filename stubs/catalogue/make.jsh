// Makes the catalogue covers: run from the project root with `jshell stubs/catalogue/make.jsh`.
// Each cover is a 9 x 8 grid of 12-pixel colour blocks (seeded, so the same files every time);
// neighbours in a row differ by at least 40 in brightness, so the stand-in's difference hash
// reads each cover the same way after the photo is shrunk and re-encoded.
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import javax.imageio.ImageIO;

int luma(int rgb) { return (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000; }

for (int n = 1; n <= 4; n++) {
    Random r = new Random(n * 7919);
    BufferedImage img = new BufferedImage(108, 96, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 8; y++) {
        int prev = -1000;
        for (int x = 0; x < 9; x++) {
            int rgb;
            do { rgb = r.nextInt(0x1000000); } while (Math.abs(luma(rgb) - prev) < 40);
            prev = luma(rgb);
            for (int py = 0; py < 12; py++) for (int px = 0; px < 12; px++) img.setRGB(x * 12 + px, y * 12 + py, rgb);
        }
    }
    ImageIO.write(img, "png", new File("stubs/catalogue/cover" + n + ".png"));
}
/exit
