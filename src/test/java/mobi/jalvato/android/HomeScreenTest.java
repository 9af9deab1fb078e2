package mobi.jalvato.android;

import mobi.jalvato.android.app.UMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestSupport {

    @Test
    public void homeMenuListsEveryPage() {
        UMainActivity activity = launch();
        waitFor("menu", () -> texts(activity.getWindow().getDecorView()).contains("More"));
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(
                java.util.List.of("News", "Gallery", "Map", "Shop", "Web", "More")));
    }
}
