// Fills the dashboard from data.js: the server stats, the online-count graph and the top play times.
function formatDuration(seconds) {
    return Math.floor(seconds / 3600) + "h " + Math.floor(seconds % 3600 / 60) + "m";
}

document.getElementById("current").textContent = serverStats.currentPlayerCount;
document.getElementById("total").textContent = formatDuration(serverStats.totalPlaytime);
document.getElementById("peak").textContent = serverStats.peakPlayerCount + " (" + serverStats.peakPlayerDate + ")";
document.getElementById("restart").textContent = new Date(serverStats.lastRestartTime).toLocaleString();

// The series is oldest first; time runs along x and the count up y inside the 600x200 view box.
const times = playerCountData.map(p => new Date(p.time).getTime());
const span = times[times.length - 1] - times[0] || 1;
const maxCount = playerCountData.reduce((max, p) => Math.max(max, p.count), 1);
const points = playerCountData.map((p, i) =>
    (30 + 560 * (times[i] - times[0]) / span) + "," + (190 - 180 * p.count / maxCount)).join(" ");
document.getElementById("graph").innerHTML =
    '<polyline fill="none" stroke="#3b7dd8" stroke-width="2" points="' + points + '"/>' +
    '<text x="5" y="15">' + maxCount + '</text><text x="5" y="195">0</text>';

const list = document.getElementById("playtimes");
playerPlaytimeData.forEach(p => {
    const item = document.createElement("li");
    item.textContent = p.player + ": " + formatDuration(p.time);
    list.appendChild(item);
});
